/*
 * Adapts a suspending two-argument lambda into a function class whose invoke forwards the scope
 * and API unchanged.
 */
package fleet.reporting.fus.impl

import fleet.reporting.fus.api.FusApi

import kotlinx.coroutines.CoroutineScope

internal class FusApiImplWithFusClosure2x3<T>(
  private val body: suspend (scope: CoroutineScope, fusApi: FusApi) -> T,
) : suspend (CoroutineScope, FusApi) -> T {
  override suspend fun invoke(scope: CoroutineScope, fusApi: FusApi): T =
    body(scope, fusApi)
}
