/*
 * Reads and writes WalletPayRequest with job_token and csrf both required, read through one shared
 * string adapter. The class declares no defaults, so no bit mask or reflective constructor is
 * used.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class WalletPayRequestJsonAdapter(moshi: Moshi) : JsonAdapter<WalletPayRequest>() {

    private val options: JsonReader.Options = JsonReader.Options.of("job_token","csrf")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "jobToken")

    override fun toString(): String {
        // The capacity is the exact length: 21 for GeneratedJsonAdapter(, 16 for WalletPayRequest
        // and 1 for the parenthesis give 38.
        val builder = StringBuilder(38)
        builder.append("GeneratedJsonAdapter(").append("WalletPayRequest").append(')')
        return builder.toString()
    }

    override fun fromJson(reader: JsonReader): WalletPayRequest {
        var jobToken: String? = null
        var csrf: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                    continue
                }
                0 -> {
                    jobToken = stringAdapter.fromJson(reader)
                    // An explicit null fails at once with a JsonDataException naming the property
                    // and the key; a repeated key is read again and its last value wins.
                    if (jobToken == null) {
                        throw Util.unexpectedNull("jobToken", "job_token", reader)
                    }
                    continue
                }
                1 -> {
                    csrf = stringAdapter.fromJson(reader)
                    if (csrf == null) {
                        throw Util.unexpectedNull("csrf", "csrf", reader)
                    }
                    continue
                }
            }
        }
        reader.endObject()
        // A key never seen leaves its local null, and these checks report it as missing, an error
        // distinct from the explicit-null one, which also lets the constructor call take non-null
        // values.
        if (jobToken == null) {
            throw Util.missingProperty("jobToken", "job_token", reader)
        }
        if (csrf == null) {
            throw Util.missingProperty("csrf", "csrf", reader)
        }
        return WalletPayRequest(jobToken,csrf)
    }

    override fun toJson(writer: JsonWriter, value_: WalletPayRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("job_token")
        stringAdapter.toJson(writer, value_.jobToken)
        writer.name("csrf")
        stringAdapter.toJson(writer, value_.csrf)
        writer.endObject()
    }
}
