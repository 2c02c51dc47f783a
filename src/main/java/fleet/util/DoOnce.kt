package fleet.util

import java.util.concurrent.ConcurrentHashMap

/**
 * Runs an action only the first time its key is seen in this process.
 */
object DoOnce {
  private val seenKeys = ConcurrentHashMap.newKeySet<String>()

  fun doOnce(key: String, action: () -> Unit) {
    // add returns true for only one caller, even with concurrent calls. If the action throws, the
    // key stays seen and the action is not run again.
    if (seenKeys.add(key)) action()
  }
}
