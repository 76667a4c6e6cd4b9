/*
 * Converts ResetPasswordRequest to and from a JSON object with the keys email, otp, new_password
 * and confirm_password, using one Moshi String adapter for every field. fromJson accepts the keys
 * in any order and holds each value in a local until the closing brace. Only then does it build
 * the object, so an absent key fails after the whole object has been read. toJson writes the four
 * keys in a fixed order and rejects a null request.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ResetPasswordRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ResetPasswordRequest>() {
  /**
   * selectName returns a key's index in this list, so the order here must match the branch numbers
   * 0 to 3 in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("email", "otp", "new_password",
      "confirm_password")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "email")

  public override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("ResetPasswordRequest").append(')')
      }

  public override fun fromJson(reader: JsonReader): ResetPasswordRequest {
    var email: String? = null
    var otp: String? = null
    var newPassword: String? = null
    var confirmPassword: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null fails at once with unexpectedNull, while a key that never appears
        // stays null and fails later with missingProperty.
        0 -> email = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("email", "email", reader)
        1 -> otp = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("otp", "otp", reader)
        2 -> newPassword = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("newPassword", "new_password", reader)
        3 -> confirmPassword = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("confirmPassword", "confirm_password", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return ResetPasswordRequest(
        email = email ?: throw Util.missingProperty("email", "email", reader),
        otp = otp ?: throw Util.missingProperty("otp", "otp", reader),
        newPassword = newPassword ?: throw Util.missingProperty("newPassword", "new_password",
            reader),
        confirmPassword = confirmPassword ?: throw Util.missingProperty("confirmPassword",
            "confirm_password", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: ResetPasswordRequest?): Unit {
    // Only non-null requests are written; this adapter never emits JSON null on its own.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("email")
    stringAdapter.toJson(writer, value_.email)
    writer.name("otp")
    stringAdapter.toJson(writer, value_.otp)
    writer.name("new_password")
    stringAdapter.toJson(writer, value_.newPassword)
    writer.name("confirm_password")
    stringAdapter.toJson(writer, value_.confirmPassword)
    writer.endObject()
  }
}
