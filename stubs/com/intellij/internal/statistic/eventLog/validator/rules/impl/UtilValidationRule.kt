// Stand-in for the statistics library's {util#...} rule (not fetched).
package com.intellij.internal.statistic.eventLog.validator.rules.impl

import com.intellij.internal.statistic.eventLog.validator.ValidationResultType
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext

abstract class UtilValidationRule {
  abstract fun validate(data: String, context: EventContext): ValidationResultType
}
