/*
 * Converts KioskBeginCodeRequest to and from JSON objects with the keys token and r. fromJson
 * reads the fields in any order through the options table, skips unknown keys, and records in
 * mask0 whether r appeared. When r was read, it calls the primary constructor. Otherwise it calls
 * a cached reflective synthetic constructor that lets Kotlin fill in r's default. toJson always
 * writes both keys in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KioskBeginCodeRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<KioskBeginCodeRequest>() {
  /**
   * The position in this list is what selectName returns: 0 for token, 1 for r, and -1 for any
   * other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("token", "r")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "token")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "r")

  @Volatile
  private var constructorRef: Constructor<KioskBeginCodeRequest>? = null

  override fun toString(): String = buildString(43) {
    append("GeneratedJsonAdapter(").append("KioskBeginCodeRequest").append(')')
  }

  override fun fromJson(reader: JsonReader): KioskBeginCodeRequest {
    var token: String? = null
    var r: String? = null
    // A cleared bit marks a defaulted parameter that was present in the JSON.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null for token is rejected here at once, instead of reaching the
          // missing-property check below.
          token = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("token", "token", reader)
        }
        1 -> {
          r = nullableStringAdapter.fromJson(reader)
          // Clearing bit 1 (value 2) marks r as present even when its value was null, so the
          // default is not applied.
          mask0 = mask0 and 2.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // From -1 (all bits set), clearing only bit 1 gives -3. This happens exactly when r was
    // present, so every parameter has a value and the normal constructor is enough.
    if (mask0 == -3) {
      return KioskBeginCodeRequest(
          token = token ?: throw Util.missingProperty("token", "token", reader),
          r = r
          )
    } else {
      // When r is absent, mask0 stays -1. The synthetic constructor takes the arguments plus the
      // mask and a marker, and applies r's declared default because its bit is set.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<KioskBeginCodeRequest> = this.constructorRef ?:
          KioskBeginCodeRequest::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          token ?: throw Util.missingProperty("token", "token", reader),
          r,
          mask0,
          null
          )
    }
  }

  override fun toJson(writer: JsonWriter, `value`: KioskBeginCodeRequest?) {
    // A null value is refused here, so callers that need null output must wrap this adapter with
    // nullSafe().
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("token")
    stringAdapter.toJson(writer, `value`.token)
    writer.name("r")
    nullableStringAdapter.toJson(writer, `value`.r)
    writer.endObject()
  }
}
