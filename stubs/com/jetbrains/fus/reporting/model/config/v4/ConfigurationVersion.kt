// Stand-in for the statistics library's remote config model (not fetched): the fields this project
// reads. channelName is the address of the metadata channel, sendUrl where events are posted.
package com.jetbrains.fus.reporting.model.config.v4

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.intellij.internal.statistic.eventLog.isWithin
import kotlinx.serialization.Serializable

@Serializable
class ConfigurationVersion(
  val channelName: String,
  val sendUrl: String,
  val options: Map<String, String>? = null,
  val softwareVersionResolver: VersionResolver = VersionResolver(),
  val majorBuildVersionBorders: MajorBuildVersionBorders? = null,
  val products: List<ProductConfig> = emptyList(),
) {
  fun findActiveProductConfig(code: String): ProductConfig? = products.firstOrNull { it.code == code }

  fun provideMetadataProductUrl(code: String): String =
    "$channelName/${findActiveProductConfig(code)?.metadataConfig?.versionIdName}"
}

@Serializable
class MajorBuildVersionBorders(val from: String? = null, val to: String? = null)

@Serializable
class ProductConfig(val code: String, val acceptedVersions: AcceptedVersions, val metadataConfig: MetadataConfig? = null)

@Serializable
class AcceptedVersions(val resolver: VersionResolver = VersionResolver(), val tagExpansionRules: List<String> = emptyList())

@Serializable
class MetadataConfig(val versionIdName: String)

/**
 * Accepts the versions between from and to, both inclusive, compared part by part as numbers.
 */
@Serializable
class VersionResolver(val from: String? = null, val to: String? = null) {
  fun accept(versionString: String): Boolean {
    return EventLogBuild.fromString(versionString)?.isWithin(from, to, EventLogBuild::fromString) ?: false
  }
}
