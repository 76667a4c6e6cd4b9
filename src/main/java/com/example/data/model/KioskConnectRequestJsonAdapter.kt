/*
 * Reads and writes KioskConnectRequest as JSON, requiring token and treating r as optional.
 * fromJson reads token through a non-null adapter, and reading r clears bit 1 of mask0. When r is
 * present the plain constructor is used; when it is absent, the default-argument constructor,
 * cached in constructorRef, fills r with its null default.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KioskConnectRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<KioskConnectRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("token", "r")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "token")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "r")

  @Volatile
  private var constructorRef: Constructor<KioskConnectRequest>? = null

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("KioskConnectRequest").append(')')
  }

  override fun fromJson(reader: JsonReader): KioskConnectRequest {
    var token: String? = null
    var r: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for token fails at once, while a missing token is caught only after the
        // object ends. Reading token clears no mask bit because token has no default.
        0 -> token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token", "token",
            reader)
        1 -> {
          r = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffd means r was seen. For example, {"token":"abc"} leaves mask at -1 and takes the
    // reflective path, with r defaulting to null.
    if (mask0 == 0xfffffffd.toInt()) {
      return KioskConnectRequest(
        token = token ?: throw Util.missingProperty("token", "token", reader),
        r = r,
      )
    } else {
      @Suppress("UNCHECKED_CAST", "USELESS_CAST")
      val localConstructor: Constructor<KioskConnectRequest> = this.constructorRef ?:
          KioskConnectRequest::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
      }
      // Both paths still throw if token never appeared.
      return localConstructor.newInstance(
        token ?: throw Util.missingProperty("token", "token", reader),
        r,
        mask0,
        null,
      )
    }
  }

  /**
   * Writes token, then r, through their own adapters.
   */
  override fun toJson(writer: JsonWriter, value_: KioskConnectRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("token")
    stringAdapter.toJson(writer, value_.token)
    writer.name("r")
    nullableStringAdapter.toJson(writer, value_.r)
    writer.endObject()
  }
}
