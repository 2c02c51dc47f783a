/*
 * When invoked, logs the captured send failure as a warning naming the target URL.
 */
package fleet.reporting.fus.impl

internal class LogSendFailureAction(private val throwable: Throwable, private val sendUrl: String) : () -> Unit {
    override fun invoke() {
        FusSendMachineryImpl.logger.warn(throwable) { "Failed to send logs to $sendUrl" }
    }
}
