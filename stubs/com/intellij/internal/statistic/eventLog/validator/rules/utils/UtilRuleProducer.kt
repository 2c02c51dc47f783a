// Stand-in for the statistics library's {util#...} rule lookup (not fetched).
package com.intellij.internal.statistic.eventLog.validator.rules.utils

import com.intellij.internal.statistic.eventLog.validator.rules.beans.EventGroupContextData
import com.intellij.internal.statistic.eventLog.validator.rules.impl.UtilValidationRule

/**
 * Gives the rule named in {util#name}; null where there is none, which rejects the value.
 */
abstract class UtilRuleProducer {
  abstract fun createValidationRule(value: String, contextData: EventGroupContextData): UtilValidationRule?
}

object ValidationSimpleRuleFactory {
  val REJECTING_UTIL_URL_PRODUCER: UtilRuleProducer = object : UtilRuleProducer() {
    override fun createValidationRule(value: String, contextData: EventGroupContextData): UtilValidationRule? = null
  }
}
