// Stand-in for the statistics library's group context (not fetched); no caller reads any of it.
package com.intellij.internal.statistic.eventLog.validator.rules.beans

class EventGroupContextData
