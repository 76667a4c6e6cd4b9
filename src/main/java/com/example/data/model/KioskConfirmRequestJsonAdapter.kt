/*
 * Reads and writes a KioskConfirmRequest as a JSON object with the single key claim_token. Unknown
 * keys are skipped. Because claim_token is required and non-null, there is no mask or defaults
 * constructor, and the primary constructor is called directly.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KioskConfirmRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<KioskConfirmRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("claim_token")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "claimToken")

  /**
   * 41 equals 21 prefix characters, 19 for the class name and one for the closing parenthesis.
   */
  public override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("KioskConfirmRequest").append(')') }

  public override fun fromJson(reader: JsonReader): KioskConfirmRequest {
    var claimToken: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null throws here, while a key that is absent throws later as a missing
        // property.
        0 -> claimToken = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("claimToken", "claim_token", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return KioskConfirmRequest(
        claimToken = claimToken ?: throw Util.missingProperty("claimToken", "claim_token", reader),
        )
  }

  /**
   * A null value throws at once; callers must wrap the adapter with nullSafe to write nulls.
   */
  public override fun toJson(writer: JsonWriter, `value`: KioskConfirmRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("claim_token")
    stringAdapter.toJson(writer, value.claimToken)
    writer.endObject()
  }
}
