// Stand-in for the statistics library's metadata model (not fetched). The document form is this
// project's own: per group its id, the group versions and builds it covers (open where empty), the
// allowed event ids, the rules of each data field and the fields to anonymize. A rule is a literal,
// {enum:a|b}, {regexp:...} or {util#name}.
package com.jetbrains.fus.reporting.model.metadata

import kotlinx.serialization.Serializable

class EventGroupRemoteDescriptors(val groups: List<GroupRemoteDescriptor>) {
  @Serializable
  class GroupRemoteDescriptor(
    val id: String,
    val versions: List<Range> = emptyList(),
    val builds: List<Range> = emptyList(),
    val rules: GroupRules = GroupRules(),
    val anonymized_fields: Set<String> = emptySet(),
  )

  /** Both bounds are inclusive; a missing one is open. */
  @Serializable
  class Range(val from: String? = null, val to: String? = null)

  @Serializable
  class GroupRules(val event_id: Set<String> = emptySet(), val event_data: Map<String, List<String>> = emptyMap())
}
