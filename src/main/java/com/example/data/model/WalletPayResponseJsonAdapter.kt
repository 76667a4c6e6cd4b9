/*
 * Turns JSON objects into WalletPayResponse and back, using one string adapter and one
 * boxed-double adapter for all eight fields. Reading records which JSON names appeared in a bit
 * mask. When all eight appear, the primary constructor is called directly. When any are missing, a
 * reflective constructor is looked up once, cached in constructorRef, and passed the mask so
 * missing fields take their Kotlin defaults. Writing always emits all eight names in a fixed
 * order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JSON adapter for [WalletPayResponse].
 */
class WalletPayResponseJsonAdapter(moshi: Moshi) : JsonAdapter<WalletPayResponse>() {

    /**
     * The position of each name here is the index that selectName returns, so this order must
     * match the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "job_id", "job_token", "print_code", "status",
        "amount_paid", "new_balance", "redirect", "order_id"
    )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "jobId")

    /**
     * The boxed Double type is what lets a JSON null or an absent amount map to a Kotlin null
     * instead of failing.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(), "amountPaid")

    @Volatile private var constructorRef:
        Constructor<WalletPayResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(${WalletPayResponse::class.java.simpleName})"

    override fun fromJson(reader: JsonReader): WalletPayResponse {
        var jobId: String? = null
        var jobToken: String? = null
        var printCode: String? = null
        var status: String? = null
        var amountPaid: Double? = null
        var newBalance: Double? = null
        var redirect: String? = null
        var orderId: String? = null
        // Every bit starts set, and each field read clears its own bit, so a cleared bit means
        // "present". An explicit JSON null still clears the bit and stores null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Names not in options give -1, and both the name and its value are skipped, so extra
            // server fields are ignored.
            when (reader.selectName(options)) {
                0 -> { jobId = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x00000001.inv() }
                1 -> { jobToken = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x00000002.inv() }
                2 -> { printCode = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x00000004.inv() }
                3 -> { status = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x00000008.inv() }
                4 -> { amountPaid = nullableDoubleAdapter.fromJson(reader); mask0 = mask0 and 0x00000010.inv() }
                5 -> { newBalance = nullableDoubleAdapter.fromJson(reader); mask0 = mask0 and 0x00000020.inv() }
                6 -> { redirect = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x00000040.inv() }
                7 -> { orderId = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x00000080.inv() }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // With all eight fields read, bits 0 to 7 are cleared: -1 and not 0xFF gives -256. If only
        // job_id and status arrive, bits 0 and 3 clear, giving -10, so the reflective path is
        // taken.
        return if (mask0 == -256) {
            WalletPayResponse(
                jobId, jobToken, printCode, status, amountPaid, newBalance, redirect, orderId
            )
        } else {
            // The signature is the eight field types followed by an int mask and the marker type,
            // which is the shape Kotlin uses for its constructor with default arguments.
            val localConstructor = constructorRef ?: WalletPayResponse::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, String::class.java,
                Double::class.javaObjectType, Double::class.javaObjectType, String::class.java, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
            // The trailing null fills the marker parameter, and mask0 tells the constructor which
            // arguments to replace with defaults.
            localConstructor.newInstance(
                jobId, jobToken, printCode, status, amountPaid, newBalance, redirect, orderId, mask0, null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: WalletPayResponse?) {
        // A null top-level value is rejected here, while null fields are passed to their adapters
        // and written as JSON null, subject to the writer's serializeNulls setting.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("job_id")
        nullableStringAdapter.toJson(writer, value.jobId)
        writer.name("job_token")
        nullableStringAdapter.toJson(writer, value.jobToken)
        writer.name("print_code")
        nullableStringAdapter.toJson(writer, value.printCode)
        writer.name("status")
        nullableStringAdapter.toJson(writer, value.status)
        writer.name("amount_paid")
        nullableDoubleAdapter.toJson(writer, value.amountPaid)
        writer.name("new_balance")
        nullableDoubleAdapter.toJson(writer, value.newBalance)
        writer.name("redirect")
        nullableStringAdapter.toJson(writer, value.redirect)
        writer.name("order_id")
        nullableStringAdapter.toJson(writer, value.orderId)
        writer.endObject()
    }
}
