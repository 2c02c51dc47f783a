// Stand-in for the statistics library's metadata store (not fetched): holds the newest metadata and
// finds the group description that covers an event.
package com.jetbrains.fus.reporting.client

import com.intellij.internal.statistic.eventLog.connection.metadata.EventLogBuildParser
import com.intellij.internal.statistic.eventLog.isWithin
import com.intellij.internal.statistic.eventLog.validator.rules.utils.UtilRuleProducer
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors.GroupRemoteDescriptor

/**
 * secondaryStorage is a second metadata source of the library; this project passes null, and the
 * stand-in has none.
 */
class CompositeMetadataStorage<T : Comparable<T>>(
  @Volatile private var descriptors: EventGroupRemoteDescriptors,
  private val buildParser: EventLogBuildParser<T>,
  @Suppress("UNUSED_PARAMETER") secondaryStorage: Any?,
  val utilRuleProducer: UtilRuleProducer,
  val excludedFields: Set<String>,
) {
  fun update(descriptors: EventGroupRemoteDescriptors) {
    this.descriptors = descriptors
  }

  fun findGroup(groupId: String, version: Int, build: String): GroupRemoteDescriptor? {
    val parsedBuild = buildParser.parse(build)
    return descriptors.groups.firstOrNull { group ->
      group.id == groupId &&
      (group.versions.isEmpty() || group.versions.any { version.isWithin(it.from, it.to, String::toIntOrNull) }) &&
      (group.builds.isEmpty() || parsedBuild != null && group.builds.any { parsedBuild.isWithin(it.from, it.to, buildParser::parse) })
    }
  }
}
