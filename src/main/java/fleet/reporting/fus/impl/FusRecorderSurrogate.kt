/*
 * Serializable pair of a recorder id and its version.
 */
package fleet.reporting.fus.impl

import kotlinx.serialization.Serializable

@Serializable data class FusRecorderSurrogate(val id: String, val version: Int)
