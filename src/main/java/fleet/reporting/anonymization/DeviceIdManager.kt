package fleet.reporting.anonymization

import java.util.prefs.Preferences

/**
 * Keeps one device string per recorder in the user's preferences, so it survives restarts.
 */
object DeviceIdManager {
  /**
   * All recorders share this one node of the user preferences.
   */
  internal val preferences: Preferences = Preferences.userRoot().node("fleet/reporting/fus")

  /**
   * One letter for the running OS: W(indows), M(ac), L(inux) or O(ther).
   */
  val OSChar: String = System.getProperty("os.name", "").lowercase().let { os ->
    when {
      // os.name is lowercased first, e.g. "Mac OS X" becomes "mac os x" and gives M.
      os.startsWith("windows") -> "W"
      os.startsWith("mac") -> "M"
      os.startsWith("linux") -> "L"
      else -> "O"
    }
  }

  /**
   * Returns the stored "<creation date>_<id>" of the recorder, storing the one that newDeviceString
   * makes the first time.
   */
  fun getOrGenerateId(newDeviceString: () -> String, recorderId: String): String = synchronized(this) {
    // The key is per recorder, e.g. "device_id_FLEET".
    val key = "device_id_$recorderId"
    // The lock on this object keeps two callers in this process from both storing a new string.
    preferences.get(key, null) ?: newDeviceString().also {
      preferences.put(key, it)
      // flush writes the new id through at once, so a crash right after still keeps it.
      preferences.flush()
    }
  }
}
