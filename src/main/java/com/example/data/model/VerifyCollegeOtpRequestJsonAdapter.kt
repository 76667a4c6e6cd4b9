/*
 * Converts VerifyCollegeOtpRequest to and from a JSON object with exactly three required string
 * keys. fromJson matches each name against options, throws at once on an explicit null and skips
 * unknown keys. After the object closes, it throws if any required key never appeared. toJson
 * writes the three keys in a fixed order, and one shared non-null string adapter handles all three
 * fields.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.io.IOException

class VerifyCollegeOtpRequestJsonAdapter(moshi: Moshi) : JsonAdapter<VerifyCollegeOtpRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("enrollment_number", "college_email", "otp")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "enrollmentNumber")

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("VerifyCollegeOtpRequest").append(')') }

  @Throws(IOException::class)
  override fun fromJson(reader: JsonReader): VerifyCollegeOtpRequest {
    var enrollmentNumber: String? = null
    var collegeEmail: String? = null
    var otp: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null is rejected here, at the key, rather than left for the
          // missing-property checks; e.g. {"otp": null} fails with an unexpected-null error naming
          // otp.
          enrollmentNumber = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enrollmentNumber", "enrollment_number", reader)
        }
        1 -> {
          collegeEmail = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("collegeEmail", "college_email", reader)
        }
        2 -> {
          otp = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("otp", "otp", reader)
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Reached only after the whole object is read, so a repeated key keeps its last value and only
    // absent keys fail here, checked in field order.
    if (enrollmentNumber == null) {
      throw Util.missingProperty("enrollmentNumber", "enrollment_number", reader)
    }
    if (collegeEmail == null) {
      throw Util.missingProperty("collegeEmail", "college_email", reader)
    }
    if (otp == null) {
      throw Util.missingProperty("otp", "otp", reader)
    }
    return VerifyCollegeOtpRequest(
        enrollmentNumber = enrollmentNumber,
        collegeEmail = collegeEmail,
        otp = otp
    )
  }

  @Throws(IOException::class)
  override fun toJson(writer: JsonWriter, value_: VerifyCollegeOtpRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("enrollment_number")
    stringAdapter.toJson(writer, value_.enrollmentNumber)
    writer.name("college_email")
    stringAdapter.toJson(writer, value_.collegeEmail)
    writer.name("otp")
    stringAdapter.toJson(writer, value_.otp)
    writer.endObject()
  }
}
