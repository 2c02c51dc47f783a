// Stand-in for the statistics library's rule context (not fetched): the event a value belongs to.
package com.intellij.internal.statistic.eventLog.validator.rules

class EventContext(val eventId: String, val eventData: Map<String, Any>)
