package fleet.dock.connectors.fus

/**
 * A product's own check of one event data value, referred to from the metadata as {util#id}.
 */
fun interface ValidationRule {
  /**
   * data is the value as a string, and context holds the whole event.
   */
  fun validate(data: String, context: EventContext): ValidationResult
}

enum class ValidationResult { ACCEPTED, REJECTED }

data class EventContext(val eventId: String, val eventData: Map<String, Any>)
