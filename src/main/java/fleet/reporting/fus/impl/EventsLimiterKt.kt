/*
 * Default per-hour event limits and the period length that EventsLimiter counts against.
 */
package fleet.reporting.fus.impl

internal const val DEFAULT_GLOBAL_THRESHOLD = 24_000

internal const val PERIOD_MS = 60 * 60 * 1000L

internal const val DEFAULT_GROUP_THRESHOLD = 12_000
