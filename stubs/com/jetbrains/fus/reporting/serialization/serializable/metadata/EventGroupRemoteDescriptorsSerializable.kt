// Stand-in for the statistics library's metadata document reader (not fetched).
package com.jetbrains.fus.reporting.serialization.serializable.metadata

import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import kotlinx.serialization.Serializable

@Serializable
class EventGroupRemoteDescriptorsSerializable(val groups: List<EventGroupRemoteDescriptors.GroupRemoteDescriptor> = emptyList()) {
  fun unwrap(): EventGroupRemoteDescriptors = EventGroupRemoteDescriptors(groups)
}
