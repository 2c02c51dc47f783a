package fleet.reporting.fus.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Waits until the FUS job has completed
internal class FusApiImplFusClosure1x1x1x2x1(private val fusJob: Job) : suspend (CoroutineScope) -> Unit {
  /**
   * Suspends the caller until fusJob finishes, however that job ends.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    fusJob.join()
  }
}
