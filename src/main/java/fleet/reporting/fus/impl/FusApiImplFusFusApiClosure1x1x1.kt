/*
 * Turns the provider's metadata into a StateFlow that lives in the stored scope.
 */
package fleet.reporting.fus.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

internal class FusApiImplFusFusApiClosure1x1x1(
  private val providerWithKind: FusDataProviderForKind,
  private val scope: CoroutineScope,
) : suspend (CoroutineScope) -> StateFlow<String> {
  /**
   * Uses scope rather than cs; the suspending stateIn waits for the first metadata value.
   */
  override suspend fun invoke(cs: CoroutineScope): StateFlow<String> =
    providerWithKind.getMetadata().stateIn(scope)
}
