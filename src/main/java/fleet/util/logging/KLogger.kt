/*
 * Wraps a java.util.logging Logger. trace, debug, info, warn and error map to FINEST, FINE, INFO,
 * WARNING and SEVERE. The inline overloads build their message only after the level check. The
 * String overloads suit callers that already hold the text.
 */
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

/**
 * Lazy-message logging on top of java.util.logging; messages are built only when their level is on,
 * inline so that they may suspend.
 */
class KLogger(@PublishedApi internal val logger: Logger) {
  inline fun trace(message: () -> Any?) = log(Level.FINEST, null, message)
  inline fun debug(message: () -> Any?) = log(Level.FINE, null, message)
  inline fun info(message: () -> Any?) = log(Level.INFO, null, message)
  inline fun warn(message: () -> Any?) = log(Level.WARNING, null, message)
  inline fun error(message: () -> Any?) = log(Level.SEVERE, null, message)

  inline fun info(t: Throwable?, message: () -> Any?) = log(Level.INFO, t, message)
  inline fun warn(t: Throwable?, message: () -> Any?) = log(Level.WARNING, t, message)
  inline fun error(t: Throwable?, message: () -> Any?) = log(Level.SEVERE, t, message)

  fun debug(message: String) = log(Level.FINE, null) { message }
  fun warn(message: String) = log(Level.WARNING, null) { message }
  fun warn(t: Throwable, message: String) = log(Level.WARNING, t) { message }

  /**
   * Callers can test the level first when building the message costs more than a lambda.
   */
  fun isWarnEnabled(): Boolean = logger.isLoggable(Level.WARNING)
  fun isDebugEnabled(): Boolean = logger.isLoggable(Level.FINE)

  @PublishedApi
  internal inline fun log(level: Level, t: Throwable?, message: () -> Any?) {
    // message() runs only after the level passes the check. Its result goes through toString, so a
    // null message is logged as "null".
    if (logger.isLoggable(level)) logger.log(level, message().toString(), t)
  }
}

object KLoggers {
  /**
   * Loggers are named by the class's qualified name, so java.util.logging settings by package
   * apply to them.
   */
  fun logger(owner: KClass<*>): KLogger = KLogger(Logger.getLogger(owner.qualifiedName))
}
