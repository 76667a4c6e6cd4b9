/*
 * Converts CashfreeLaunchRequest to and from JSON objects with the keys job_token and order_id.
 * fromJson requires job_token and rejects both an explicit null and an absent key, while order_id
 * is optional. A bitmask tracks whether order_id was seen, so a missing one takes its constructor
 * default through Kotlin's synthetic defaults constructor, which is looked up by reflection once
 * and cached.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CashfreeLaunchRequestJsonAdapter(moshi: Moshi) : JsonAdapter<CashfreeLaunchRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("job_token", "order_id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "jobToken")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "orderId")

    @Volatile
    private var constructorRef: Constructor<CashfreeLaunchRequest>? = null

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("CashfreeLaunchRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): CashfreeLaunchRequest? {
        var jobToken: String? = null
        var orderId: String? = null
        // Only bit 1, for orderId, is ever cleared; jobToken has no default and gets no bit, so
        // bit 0 stays set.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    jobToken = stringAdapter.fromJson(reader)
                    // An explicit JSON null fails here with unexpectedNull, while an absent key is
                    // caught after the loop with missingProperty.
                    if (jobToken == null) {
                        throw Util.unexpectedNull("jobToken", "job_token", reader)
                    }
                }
                1 -> {
                    orderId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffffd means order_id was present, so the plain constructor is enough; otherwise bit
        // 1 is still set and the defaults constructor supplies orderId's default.
        if (mask0 == 0xfffffffd.toInt()) {
            if (jobToken == null) {
                throw Util.missingProperty("jobToken", "job_token", reader)
            }
            return CashfreeLaunchRequest(
                jobToken = jobToken,
                orderId = orderId
            )
        } else {
            val localConstructor: Constructor<CashfreeLaunchRequest> = this.constructorRef ?:
            (CashfreeLaunchRequest::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it })
            // This check runs after the constructor lookup but before newInstance, so a missing
            // job_token still fails with missingProperty instead of passing null.
            if (jobToken == null) {
                throw Util.missingProperty("jobToken", "job_token", reader)
            }
            return localConstructor.newInstance(jobToken, orderId, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: CashfreeLaunchRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("job_token")
        stringAdapter.toJson(writer, value_.jobToken)
        writer.name("order_id")
        nullableStringAdapter.toJson(writer, value_.orderId)
        writer.endObject()
    }
}
