// Stand-in for the statistics library's rule verdict (not fetched).
package com.intellij.internal.statistic.eventLog.validator

enum class ValidationResultType { ACCEPTED, REJECTED }
