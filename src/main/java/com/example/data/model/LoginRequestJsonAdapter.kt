/*
 * Converts LoginRequest to and from a JSON object keyed mobile, identifier, email and password.
 * fromJson matches keys through the options table and reads values with two String adapters. It
 * tracks in a bit mask which of the first three keys appeared, and that mask picks either the
 * plain constructor or a cached reflective one that fills in defaults. toJson writes the four
 * properties in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LoginRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LoginRequest>() {
  /**
   * selectName returns a key's index in this list, so the order must match the when branches in
   * fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("mobile", "identifier", "email", "password")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "mobile")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "password")

  /**
   * Set on the first object that lacks an optional key; volatile so other threads see it, and a
   * race only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<LoginRequest>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("LoginRequest").append(')')
  }

  @Suppress("UNCHECKED_CAST")
  override fun fromJson(reader: JsonReader): LoginRequest {
      var mobile: String? = null
      var identifier: String? = null
      var email: String? = null
      var password: String? = null
      // All bits start set, and bits 0 to 2 are cleared as mobile, identifier and email are read,
      // even when the JSON value is null, so an explicit null replaces any default.
      var mask0 = -1
      reader.beginObject()
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
              0 -> {
                  mobile = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and (1.inv())
              }
              1 -> {
                  identifier = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and (1 shl 1).inv()
              }
              2 -> {
                  email = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and (1 shl 2).inv()
              }
              3 -> {
                  // Password has no mask bit: a JSON null throws here, while an absent key throws
                  // missingProperty after the loop.
                  password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password",
                      "password", reader)
              }
              -1 -> {
                  // Unknown name, skip it.
                  reader.skipName()
                  reader.skipValue()
              }
          }
      }
      reader.endObject()
      // 0xfffffff8 is -1 with bits 0 to 2 cleared, meaning all three optional keys were present.
      // Example: only email and password gives 0xfffffffb, so the reflective path runs and mobile
      // and identifier take their defaults.
      return if (mask0 == 0xfffffff8.toInt()) {
          LoginRequest(
              mobile = mobile,
              identifier = identifier,
              email = email,
              password = password ?: throw Util.missingProperty("password", "password", reader)
          )
      } else {
          val localConstructor: Constructor<LoginRequest> = this.constructorRef ?:
              LoginRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
              String::class.java, String::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
          // The default-argument constructor receives the mask after the four values; each set bit
          // makes it use the declared default and ignore the passed null.
          localConstructor.newInstance(
              mobile,
              identifier,
              email,
              password ?: throw Util.missingProperty("password", "password", reader),
              mask0,
              null
          )
      }
  }

  override fun toJson(writer: JsonWriter, value: LoginRequest?) {
      if (value == null) {
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("mobile")
      nullableStringAdapter.toJson(writer, value.mobile)
      writer.name("identifier")
      nullableStringAdapter.toJson(writer, value.identifier)
      writer.name("email")
      nullableStringAdapter.toJson(writer, value.email)
      writer.name("password")
      stringAdapter.toJson(writer, value.password)
      writer.endObject()
  }
}
