package fleet.reporting.fus.impl

import java.time.LocalDate
import java.util.UUID

/**
 * Makes a new device string, "<creation date>_<id>", for a recorder that has none stored yet.
 */
internal class FusParamsFusParamsDeviceStringClosure1x1 : () -> String {
  /**
   * LocalDate.toString gives the ISO local date, followed by an underscore and a random UUID.
   */
  override fun invoke(): String = "${LocalDate.now()}_${UUID.randomUUID()}"
}
