// Stand-in for the statistics library's anonymizer (not fetched).
package com.jetbrains.fus.reporting.anonymization

import com.jetbrains.fus.reporting.client.CompositeMetadataStorage
import com.jetbrains.fus.reporting.model.lion4.FusReport
import java.security.MessageDigest

class EventLogAnonymizer(private val storage: CompositeMetadataStorage<*>, private val salt: ByteArray) {
  /**
   * The values of the fields that the metadata marks for anonymizing become the hex SHA-256 of the
   * salt followed by the value.
   */
  fun anonymize(report: FusReport): FusReport = FusReport(report.events.map { event ->
    val fields = storage.findGroup(event.group.id, event.group.version, event.build)?.anonymized_fields.orEmpty()
    val data = event.event.data.mapValues { (field, value) -> if (field in fields) hash(value.toString()) else value }
    event.copy(event = event.event.copy(data = data.toMutableMap()))
  })

  private fun hash(value: String): String =
    MessageDigest.getInstance("SHA-256").apply { update(salt) }.digest(value.toByteArray())
      .joinToString("") { "%02x".format(it) }
}
