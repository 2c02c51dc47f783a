/*
 * Contract for producing Fleet validation rules for a rule id.
 */
package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.ValidationRule

interface CustomRuleProducer {
  fun rules(ruleId: String): Collection<ValidationRule>
}
