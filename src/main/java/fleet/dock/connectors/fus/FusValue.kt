/*
 * Holds event values in a normalised form and turns them into kotlinx JSON elements and back. from
 * copies lists and maps recursively, with every key made a string, and refuses any other type.
 * Because of that, toJson can treat everything that is not null, a string, a number, a boolean or
 * a list as a map.
 */
package fleet.dock.connectors.fus

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * A value an event may carry: a string, number, boolean, null, or a list or string-keyed map of
 * those.
 */
class FusValue<out T> private constructor(private val value: T) {
  fun unpack(): T = value

  override fun toString(): String = value.toString()

  companion object {
    // This is the only way to build a value. A type outside the allowed set, even deep inside a
    // list or map, throws IllegalArgumentException.
    fun from(value: Any?): FusValue<*> = FusValue(plain(value))

    private fun plain(value: Any?): Any? = when (value) {
      null, is String, is Number, is Boolean -> value
      is List<*> -> value.map(::plain)
      is Map<*, *> -> value.entries.associate { (key, item) -> key.toString() to plain(item) }
      else -> throw IllegalArgumentException("Not a FUS value: ${value::class}")
    }
  }
}

/**
 * FUS values as plain JSON, both ways.
 */
object FusValueSerialization {
  fun serializeValue(value: FusValue<*>): JsonElement = toJson(value.unpack())

  fun deserializeValue(element: JsonElement): FusValue<*> = FusValue.from(fromJson(element))

  private fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is List<*> -> JsonArray(value.map(::toJson))
    else -> JsonObject((value as Map<*, *>).entries.associate { (key, item) -> key.toString() to toJson(item) })
  }

  private fun fromJson(element: JsonElement): Any? = when (element) {
    is JsonNull -> null
    is JsonPrimitive -> if (element.isString) element.content else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull
    is JsonArray -> element.map(::fromJson)
    is JsonObject -> element.mapValues { fromJson(it.value) }
  }
}
