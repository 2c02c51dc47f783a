/*
 * Decodes a FUS configuration response and picks the single version entry that applies to the
 * running build. It checks the product code first, then scans the version list.
 */
package fleet.reporting.fus.impl

import com.jetbrains.fus.reporting.model.config.v4.ConfigurationVersion
import com.jetbrains.fus.reporting.serialization.serializable.config.v4.ConfigurationSerializable
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.ProductCode

internal class FusConfigSelector(
  private val responseText: String,
  private val fusKind: FusApiKind,
  private val productCode: String,
  private val fleetVersion: String,
) {
  fun select(): ConfigurationVersion {
    val configuration =
      lenientJson.decodeFromString(ConfigurationSerializable.serializer(), responseText).unwrap()
    val requestedProductCode = fusKind.productCode(ProductCode(productCode)).value

    // The config must name the product code that the API kind derives from the given code.
    // Otherwise require throws IllegalArgumentException.
    require(configuration.productCode == requestedProductCode) {
      "Config: ${configuration.productCode}, requested: $requestedProductCode"
    }
    // last returns the final matching entry in list order and throws NoSuchElementException if
    // none match. A null versions list fails requireNotNull first.
    return requireNotNull(configuration.versions).last { versionConfig ->
      if (fleetVersion.endsWith("SNAPSHOT") || "1.1000.0" == fleetVersion) {
        // dev builds match every version config, so the latest one is selected
        true
      } else {
        // Borders are compared as strings, and missing bounds fall back to wide defaults: from
        // "231" to "233" accepts "232.1". A null borders object throws here for non-dev builds.
        versionConfig.majorBuildVersionBorders!!.run {
          (from ?: "0") <= fleetVersion && fleetVersion <= (to ?: "99999999999")
        }
      }
    }
  }
}
