// Stand-in for the statistics library's config document reader (not fetched): a document holds one
// product's config versions.
package com.jetbrains.fus.reporting.serialization.serializable.config.v4

import com.jetbrains.fus.reporting.model.config.v4.ConfigurationVersion
import kotlinx.serialization.Serializable

@Serializable
class ConfigurationSerializable(val productCode: String, val versions: List<ConfigurationVersion>? = null) {
  fun unwrap(): ConfigurationSerializable = this
}
