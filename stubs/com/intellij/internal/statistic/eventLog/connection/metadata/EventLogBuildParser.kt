// Stand-in for the statistics library's build parser (not fetched).
package com.intellij.internal.statistic.eventLog.connection.metadata

fun interface EventLogBuildParser<T : Comparable<T>> {
  fun parse(text: String): T?
}
