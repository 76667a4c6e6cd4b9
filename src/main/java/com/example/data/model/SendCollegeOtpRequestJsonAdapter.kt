/*
 * Converts SendCollegeOtpRequest to and from a JSON object with enrollment_number and
 * college_email keys through a shared Moshi String adapter. fromJson takes the keys in any order
 * and skips unknown ones together with their values. It builds the request only after the object
 * closes: a null value throws at once, and a missing key throws after reading. toJson writes both
 * keys in that order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SendCollegeOtpRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SendCollegeOtpRequest>() {
  /**
   * The index of each name here is the branch number in fromJson's when, so reordering this list
   * would swap the two fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("enrollment_number",
      "college_email")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "enrollmentNumber")

  public override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("SendCollegeOtpRequest").append(')')
      }

  public override fun fromJson(reader: JsonReader): SendCollegeOtpRequest {
    var enrollmentNumber: String? = null
    var collegeEmail: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // For example, {"enrollment_number": null} throws unexpectedNull here, while {} leaves
        // both locals null and reaches missingProperty below.
        0 -> enrollmentNumber = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("enrollmentNumber", "enrollment_number", reader)
        1 -> collegeEmail = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("collegeEmail", "college_email", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return SendCollegeOtpRequest(
        enrollmentNumber = enrollmentNumber ?: throw Util.missingProperty("enrollmentNumber",
            "enrollment_number", reader),
        collegeEmail = collegeEmail ?: throw Util.missingProperty("collegeEmail", "college_email",
            reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: SendCollegeOtpRequest?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("enrollment_number")
    stringAdapter.toJson(writer, value_.enrollmentNumber)
    writer.name("college_email")
    stringAdapter.toJson(writer, value_.collegeEmail)
    writer.endObject()
  }
}
