/*
 * Adapts a Fleet CustomRuleProducer to the IntelliJ statistics validator's UtilRuleProducer. The
 * validator obtains a rule object per rule value. That object asks the producer for rules again on
 * every validate call, converts the IntelliJ EventContext to Fleet's, and maps Fleet's result
 * back.
 */
package fleet.reporting.fus.impl

import com.intellij.internal.statistic.eventLog.validator.ValidationResultType
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext
import com.intellij.internal.statistic.eventLog.validator.rules.beans.EventGroupContextData
import com.intellij.internal.statistic.eventLog.validator.rules.impl.UtilValidationRule
import com.intellij.internal.statistic.eventLog.validator.rules.utils.UtilRuleProducer
import fleet.dock.connectors.fus.ValidationResult
import fleet.dock.connectors.fus.ValidationRule

class FleetRuleProducer(private val producer: CustomRuleProducer) : UtilRuleProducer() {
  override fun createValidationRule(value: String, contextData: EventGroupContextData): UtilValidationRule? {
    return object : UtilValidationRule() {
      override fun validate(data: String, context: EventContext): ValidationResultType {

        // Only the first produced rule decides. An empty collection rejects the data outright.
        val firstRule = producer.rules(value).firstOrNull() ?: return ValidationResultType.REJECTED
        return when (firstRule.validate(data, context.toFleetContext())) {
          ValidationResult.ACCEPTED -> ValidationResultType.ACCEPTED
          ValidationResult.REJECTED -> ValidationResultType.REJECTED
        }
      }
    }
  }

  /**
   * Only the event id and event data are carried into Fleet's context.
   */
  private fun EventContext.toFleetContext(): fleet.dock.connectors.fus.EventContext {
    return fleet.dock.connectors.fus.EventContext(eventId, eventData)
  }
}
