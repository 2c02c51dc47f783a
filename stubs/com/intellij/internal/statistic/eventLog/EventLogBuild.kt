// Stand-in for the statistics library's build number (not fetched).
package com.intellij.internal.statistic.eventLog

import java.math.BigInteger

/**
 * A build such as 1.45.3, compared part by part; missing parts count as 0.
 */
class EventLogBuild(private val parts: List<BigInteger>) : Comparable<EventLogBuild> {
  override fun compareTo(other: EventLogBuild): Int =
    (0 until maxOf(parts.size, other.parts.size)).asSequence()
      .map { parts.getOrElse(it) { BigInteger.ZERO }.compareTo(other.parts.getOrElse(it) { BigInteger.ZERO }) }
      .firstOrNull { it != 0 } ?: 0

  companion object {
    /** Reads the leading dotted number, so "1.45.3-SNAPSHOT" is 1.45.3; null where there is none. */
    fun fromString(text: String): EventLogBuild? =
      Regex("""\d+(\.\d+)*""").find(text)?.value?.split('.')?.map(::BigInteger)?.let(::EventLogBuild)
  }
}

/**
 * Whether the value lies between from and to, both inclusive; a missing or unreadable bound is open.
 * Shared by the config's version ranges and the metadata's group ranges.
 */
fun <V : Comparable<V>> V.isWithin(from: String?, to: String?, parse: (String) -> V?): Boolean =
  from?.let(parse)?.let { it <= this } != false && to?.let(parse)?.let { this <= it } != false
