/*
 * Turns a flow of raw config text into a flow of selected ConfigurationVersion values. Each string
 * goes through FusConfigSelector. Only a successful selection reaches the wrapped collector, so
 * bad responses are dropped without ending the flow.
 */
package fleet.reporting.fus.impl

import com.jetbrains.fus.reporting.model.config.v4.ConfigurationVersion
import fleet.dock.connectors.fus.FusApiKind
import fleet.util.async.catching
import kotlinx.coroutines.flow.FlowCollector

class FusConfigDeserializingCollector(
  private val collector: FlowCollector<ConfigurationVersion>,
  private val fusKind: FusApiKind,
  private val productCode: String,
  private val fleetVersion: String,
) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    // Any failure is logged at warn level with its exception and then becomes null via getOrNull.
    // That covers JSON parse errors, a product-code mismatch or no matching version.
    val transformed =
      catching { FusConfigSelector(value, fusKind, productCode, fleetVersion).select() }
        .onFailure { e ->
          if (FusApiImpl.logger.isWarnEnabled()) {
            FusApiImpl.logger.warn(e, "Failed to deserialize FUS config")
          }
        }
        .getOrNull()
    if (transformed != null) {
      collector.emit(transformed)
    }
  }
}
