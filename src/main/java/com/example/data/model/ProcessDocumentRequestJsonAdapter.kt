/*
 * Converts ProcessDocumentRequest to and from a JSON object holding one required job_token string.
 * jobToken has no default, so fromJson needs neither a mask nor reflection and calls the
 * constructor directly.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ProcessDocumentRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ProcessDocumentRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("job_token")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "jobToken")

    override fun toString(): String = buildString(44) {
            append("GeneratedJsonAdapter(").append("ProcessDocumentRequest").append(')') }

    override fun fromJson(reader: JsonReader): ProcessDocumentRequest {
        var jobToken: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Any key other than job_token is skipped with its value.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null fails right away rather than being stored; if job_token
                // repeats, the last value wins.
                0 -> jobToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("jobToken",
                    "job_token", reader)
            }
        }
        reader.endObject()
        // Reached after the object closes; a body with no job_token key fails here with a
        // missing-property error.
        return ProcessDocumentRequest(
            jobToken = jobToken ?: throw Util.missingProperty("jobToken", "job_token", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ProcessDocumentRequest?) {
        // Null input throws; wrap with nullSafe() to allow it.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("job_token")
        stringAdapter.toJson(writer, value.jobToken)
        writer.endObject()
    }
}
