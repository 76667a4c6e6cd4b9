/*
 * Converts VerifyResetOtpRequest to and from JSON using Moshi's streaming reader and writer.
 * fromJson reads keys in any order, matches each one by index against options, and hands every
 * value to one shared String adapter; unknown keys are skipped. Both fields must be present and
 * non-null, or it throws. toJson always writes email and then otp.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class VerifyResetOtpRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<VerifyResetOtpRequest>() {
  /**
   * Index 0 is email and index 1 is otp; selectName returns these positions, so this order must
   * match the when branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("email",
      "otp")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "email")

  public override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("VerifyResetOtpRequest").append(')') }

  public override fun fromJson(reader: JsonReader): VerifyResetOtpRequest {
    var email: String? = null
    var otp: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null is rejected here, apart from a key that never appears, which is
        // caught after the loop.
        0 -> email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email",
            reader)

        1 -> otp = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("otp", "otp", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A local that is still null means its key was absent; for example, an object with only otp
    // fails on email.
    return VerifyResetOtpRequest(
        email = email ?: throw Util.missingProperty("email", "email", reader),
        otp = otp ?: throw Util.missingProperty("otp", "otp", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, `value`: VerifyResetOtpRequest?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("email")
    stringAdapter.toJson(writer, `value`.email)
    writer.name("otp")
    stringAdapter.toJson(writer, `value`.otp)
    writer.endObject()
  }
}
