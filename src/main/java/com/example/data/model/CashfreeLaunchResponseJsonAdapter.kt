/*
 * Converts CashfreeLaunchResponse to and from JSON with the keys checkout_url, order_id and
 * job_token, all nullable strings sharing one string adapter. fromJson clears one bitmask bit for
 * each key it sees. When all three appeared it calls the constructor directly; otherwise it calls
 * the synthetic defaults constructor, built once by reflection and cached, so missing keys take
 * their defaults. toJson writes all three keys in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CashfreeLaunchResponseJsonAdapter(moshi: Moshi) : JsonAdapter<CashfreeLaunchResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("checkout_url", "order_id",
        "job_token")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "checkoutUrl")

    @Volatile
    private var constructorRef: Constructor<CashfreeLaunchResponse>? = null

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("CashfreeLaunchResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): CashfreeLaunchResponse? {
        var checkoutUrl: String? = null
        var orderId: String? = null
        var jobToken: String? = null
        // Bits 0, 1 and 2 stand for checkout_url, order_id and job_token; -1 starts with every bit
        // set, so each parameter defaults until its key is read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    checkoutUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    orderId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    jobToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff8 has the three low bits cleared. Example: JSON with only checkout_url gives
        // mask0 0xfffffffe, so the reflective path runs with bits 1 and 2 requesting defaults.
        if (mask0 == 0xfffffff8.toInt()) {
            return CashfreeLaunchResponse(
                checkoutUrl = checkoutUrl,
                orderId = orderId,
                jobToken = jobToken
            )
        } else {
            val localConstructor: Constructor<CashfreeLaunchResponse> = this.constructorRef ?: run {
                // Parameter list of the synthetic constructor: the three strings, then the Int
                // mask, then the marker type that tells it apart from the primary constructor.
                val constructorParams = arrayOfNulls<Class<*>?>(5)
                constructorParams[0] = String::class.java
                constructorParams[1] = String::class.java
                constructorParams[2] = String::class.java
                constructorParams[3] = Int::class.javaPrimitiveType
                constructorParams[4] = Util.DEFAULT_CONSTRUCTOR_MARKER
                val localConstructor = CashfreeLaunchResponse::class.java.getDeclaredConstructor(*constructorParams)
                this.constructorRef = localConstructor
                localConstructor
            }
            return localConstructor.newInstance(checkoutUrl, orderId, jobToken, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: CashfreeLaunchResponse?) {
        // Null input throws here; wrap the adapter with nullSafe() to allow writing null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("checkout_url")
        nullableStringAdapter.toJson(writer, value_.checkoutUrl)
        writer.name("order_id")
        nullableStringAdapter.toJson(writer, value_.orderId)
        writer.name("job_token")
        nullableStringAdapter.toJson(writer, value_.jobToken)
        writer.endObject()
    }
}
