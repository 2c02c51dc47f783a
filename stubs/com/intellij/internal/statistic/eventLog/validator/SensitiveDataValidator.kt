// Stand-in for the statistics library's validator (not fetched): keeps only what the metadata allows.
package com.intellij.internal.statistic.eventLog.validator

import com.intellij.internal.statistic.eventLog.validator.rules.EventContext
import com.intellij.internal.statistic.eventLog.validator.rules.beans.EventGroupContextData
import com.jetbrains.fus.reporting.client.CompositeMetadataStorage
import com.jetbrains.fus.reporting.model.lion4.FusReport
import com.jetbrains.fus.reporting.model.lion4.LogEvent

class SensitiveDataValidator(private val storage: CompositeMetadataStorage<*>) {
  /**
   * Drops the events of groups, versions or builds the metadata does not cover and those of ids it
   * does not allow; a value that its field's rules reject, or a field without rules, is replaced by
   * a marker. Null when no event is left.
   */
  fun validateReport(report: FusReport): FusReport? =
    report.events.mapNotNull(::validate).takeIf { it.isNotEmpty() }?.let(::FusReport)

  private fun validate(event: LogEvent): LogEvent? {
    val group = storage.findGroup(event.group.id, event.group.version, event.build) ?: return null
    if (event.event.id !in group.rules.event_id) return null
    val context = EventContext(event.event.id, event.event.data)
    val data = event.event.data.mapValues { (field, value) ->
      val rules = group.rules.event_data[field]
      when {
        field in storage.excludedFields -> value
        rules == null -> "validation.undefined_rule"
        (value as? List<*> ?: listOf(value)).all { item -> rules.any { accepts(it, item.toString(), context) } } -> value
        else -> "validation.unmatched_rule"
      }
    }
    return event.copy(event = event.event.copy(data = data.toMutableMap()))
  }

  private fun accepts(rule: String, value: String, context: EventContext): Boolean = when {
    rule.startsWith("{enum:") -> value in rule.removeSurrounding("{enum:", "}").split('|')
    rule.startsWith("{regexp:") -> Regex(rule.removeSurrounding("{regexp:", "}")).matches(value)
    rule.startsWith("{util#") -> storage.utilRuleProducer
      .createValidationRule(rule.removeSurrounding("{util#", "}"), EventGroupContextData())
      ?.validate(value, context) == ValidationResultType.ACCEPTED
    else -> rule == value
  }
}
