/*
 * Converts SendEmailOtpRequest to and from JSON with a required email and an optional name and
 * mobile. fromJson records in an int mask which optional keys appeared. When both did it calls the
 * primary constructor; otherwise it calls a reflected default-arguments constructor, cached in
 * constructorRef, so absent keys take the class defaults. toJson writes all three keys, using JSON
 * null for a null name or mobile.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SendEmailOtpRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SendEmailOtpRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("email", "name", "mobile")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "email")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "name")

  @Volatile
  private var constructorRef: Constructor<SendEmailOtpRequest>? = null

  public override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("SendEmailOtpRequest").append(')')
      }

  public override fun fromJson(reader: JsonReader): SendEmailOtpRequest {
    var email: String? = null
    var name: String? = null
    var mobile: String? = null
    // mask0 starts with every bit set; bit 1 stands for name and bit 2 for mobile, and a bit left
    // set tells the defaults constructor to use that parameter's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email",
            reader)
        1 -> {
          name = nullableStringAdapter.fromJson(reader)
          // The bit is cleared even when the value is JSON null, so an explicit null is kept
          // instead of being replaced by the default.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          mobile = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff9 means bits 1 and 2 were both cleared, so name and mobile were both present; if
    // only name appears the mask is 0xfffffffd and the reflective path is taken.
    if (mask0 == 0xfffffff9.toInt()) {
      return SendEmailOtpRequest(
          email = email ?: throw Util.missingProperty("email", "email", reader),
          name = name,
          mobile = mobile
      )
    }
    // The parameters are the three properties, the int mask and the marker type that identifies
    // Kotlin's synthetic defaults constructor; the trailing null below fills the marker slot.
    val localConstructor = constructorRef ?:
        (SendEmailOtpRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        constructorRef = it }) 
    return localConstructor.newInstance(
        email ?: throw Util.missingProperty("email", "email", reader),
        name,
        mobile,
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value_: SendEmailOtpRequest?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("email")
    stringAdapter.toJson(writer, value_.email)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.name("mobile")
    nullableStringAdapter.toJson(writer, value_.mobile)
    writer.endObject()
  }
}
