/*
 * Converts SendOtpRequest to and from JSON with Moshi, treating name, mobile and email as required
 * non-null strings. fromJson gathers keys in any order into nullable locals and rejects an
 * explicit null at once. It checks for absent keys only after the object is closed. toJson writes
 * the three keys in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class SendOtpRequestJsonAdapter(moshi: Moshi) : JsonAdapter<SendOtpRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("name", "mobile", "email")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  public override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("SendOtpRequest").append(')') }

  public override fun fromJson(reader: JsonReader): SendOtpRequest {
    var name: String? = null
    var mobile: String? = null
    var email: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null throws unexpectedNull here, and a repeated key overwrites the earlier value.
        0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        1 -> mobile = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mobile",
            "mobile", reader)
        2 -> email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The unknown key and its value, even a nested object or array, are consumed so the loop
          // stays aligned on the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Arguments are checked in name, mobile, email order, so the first absent key is the one
    // reported.
    return SendOtpRequest(
        name = name ?: throw Util.missingProperty("name", "name", reader),
        mobile = mobile ?: throw Util.missingProperty("mobile", "mobile", reader),
        email = email ?: throw Util.missingProperty("email", "email", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: SendOtpRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("mobile")
    stringAdapter.toJson(writer, value_.mobile)
    writer.name("email")
    stringAdapter.toJson(writer, value_.email)
    writer.endObject()
  }
}
