/*
 * Converts a CashfreeOrderRequest to and from a JSON object with the single key job_token.
 * fromJson keeps the last job_token value it reads, skips any other key and then builds the
 * request. toJson writes that one key back. Both directions share stringAdapter, which does not
 * accept a JSON null.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CashfreeOrderRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CashfreeOrderRequest>() {
    /**
     * selectName returns 0 for job_token and -1 for any other name, so this index must match the
     * branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("job_token")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "jobToken")

    public override fun fromJson(reader: JsonReader): CashfreeOrderRequest {
        var jobToken: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> jobToken = this.stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("jobToken", "job_token", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An absent job_token fails here with missingProperty, while an explicit null has already
        // failed inside the loop with unexpectedNull.
        return CashfreeOrderRequest(
            jobToken = jobToken ?: throw Util.missingProperty("jobToken", "job_token", reader)
        )
    }

    public override fun toJson(writer: JsonWriter, `value`: CashfreeOrderRequest?) {
        if (`value` == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("job_token")
        this.stringAdapter.toJson(writer, `value`.jobToken)
        writer.endObject()
    }

    /**
     * The capacity of 42 is the exact length of the resulting text, so the builder never grows.
     */
    public override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("CashfreeOrderRequest").append(')') }
}
