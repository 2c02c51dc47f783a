/*
 * Builds the parameters for usage reporting. fusParams reads a stored device string and makes a
 * fresh session string, both in the form "<time>_<id>", and splits each into an id and a creation
 * time. It then derives a bucket from the device id and packs everything into FusParams inside a
 * "fusParams" span. The helpers make the machine id, the session id, and a per-recorder salt kept
 * in DeviceIdManager.preferences.
 */
package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.FusClientData
import fleet.dock.connectors.fus.FusParams
import fleet.dock.connectors.fus.ProductCode
import fleet.preferences.isFleetInternalDefaultValue
import fleet.reporting.anonymization.DeviceIdManager
import fleet.reporting.shared.tracing.span
import java.security.SecureRandom
import java.util.UUID

/**
 * A null salt is passed on as empty, and a null generator result becomes "unknown".
 */
fun generateMachineId(machineIdGenerator: (String, String) -> String?, recorderId: String, machineIdSalt: String?): String = machineIdGenerator("ExampleVendor${recorderId}", machineIdSalt ?: "") ?: "unknown"

fun fusParams(version: String, fusKind: FusApiKind, productCode: ProductCode) = span("fusParams") {
  val isInternal = isFleetInternalDefaultValue()

  val deviceString = DeviceIdManager.getOrGenerateId(FusParamsFusParamsDeviceStringClosure1x1(), fusKind.recorderId)
  // For "123_abc" this gives "123" and "abc"; with no '_', the date is empty and the id is the
  // whole string.
  val deviceCreationDate:String = deviceString.substringBefore('_',"")
  val deviceId = deviceString.substringAfter('_')

  // Keeps the bucket in 0..255: a hash of -5 becomes 5, and 5 % 256 = 5.
  val bucket = deviceId.hashCode().nonNegativeAbs() % 256

  val defaultSessionId = generateSessionId()
  val sessionId = defaultSessionId.substringAfter('_')
  val sessionCreationTime:String = defaultSessionId.substringBefore('_',"")

  val osChar = DeviceIdManager.OSChar

  val clientData = FusClientData(osChar, mapOf("device_id" to deviceCreationDate, "session_id" to sessionCreationTime))

  FusParams(FusParams.FusRecorder(fusKind.recorderId, 1), bucket, deviceId, clientData, isInternal, fusKind.productCode(
    productCode), sessionId, version)
}

// Like abs, but maps Int.MIN_VALUE (whose negation overflows) to Int.MAX_VALUE
private fun Int.nonNegativeAbs() = if (this >= 0) this else {
  if (this == Int.MIN_VALUE) Int.MAX_VALUE
  else -this
}

/**
 * "<creation time>_<id>": a new session each time params are made.
 */
fun generateSessionId(): String = "${System.currentTimeMillis()}_${UUID.randomUUID()}"

/**
 * The local anonymization salt of a recorder: random once, then kept beside its device id.
 */
fun getOrGenerateSaltFromPrefs(recorderId: String): ByteArray = synchronized(DeviceIdManager) {
  // Locking on DeviceIdManager stops two threads from each creating a different salt for one
  // recorder.
  val key = "salt_$recorderId"
  DeviceIdManager.preferences.getByteArray(key, null) ?: ByteArray(32).also {
    SecureRandom().nextBytes(it)
    DeviceIdManager.preferences.putByteArray(key, it)
    // Flushing at once means later runs read this same salt.
    DeviceIdManager.preferences.flush()
  }
}
