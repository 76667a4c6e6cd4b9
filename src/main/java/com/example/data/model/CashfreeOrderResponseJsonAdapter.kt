/*
 * Reads and writes CashfreeOrderResponse as a JSON object keyed by the names in options. fromJson
 * stores each recognised value in a local variable, skips unknown keys and records in mask0 which
 * defaulted parameters appeared. After the object closes, it calls the primary constructor
 * directly if every default was overridden. Otherwise it calls the Kotlin default-argument
 * constructor, which it finds by reflection and caches in constructorRef. toJson writes every
 * constructor property under its key in one fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CashfreeOrderResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CashfreeOrderResponse>() {
    /**
     * Indices 0 to 12 match the branches in fromJson and the constructor parameter positions, and
     * the mask0 bit numbers follow the same positions.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("order_id", "payment_session_id",
        "job_token", "order_token", "order_status", "order_amount", "amount", "formatted_amount",
        "checkout_mode", "environment", "checkout_url", "already_paid", "reused")

    /**
     * Shared by order_id, payment_session_id and order_status, this adapter rejects a JSON null,
     * which fromJson reports through unexpectedNull naming the property.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "orderId")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "jobToken")

    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(), "orderAmountAlias")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "alreadyPaid")

    @Volatile
    private var constructorRef: Constructor<CashfreeOrderResponse>? = null

    public override fun fromJson(reader: JsonReader): CashfreeOrderResponse {
        var orderId: String? = null
        var paymentSessionId: String? = null
        var jobToken: String? = null
        var orderToken: String? = null
        var orderStatus: String? = null
        var orderAmountAlias: Double? = null
        var amount: Double? = null
        var formattedAmount: String? = null
        var checkoutMode: String? = null
        var environment: String? = null
        var checkoutUrl: String? = null
        var alreadyPaid: Boolean? = null
        var reused: Boolean? = null
        // All bits start set. Each branch for a parameter with a default clears the bit at that
        // parameter's position, from jobToken at 2 to reused at 12. A present key clears its bit
        // even when its value is null, so an explicit null replaces the default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // order_id and payment_session_id have no default and touch no mask bit; if either
                // is absent, the error comes after the loop.
                0 -> orderId = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("orderId",
                        "order_id", reader)

                1 -> paymentSessionId = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("paymentSessionId",
                        "payment_session_id", reader)

                2 -> {
                    jobToken = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }

                3 -> {
                    orderToken = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }

                4 -> {
                    // A JSON null for order_status throws instead of falling back to ACTIVE; only
                    // an absent key takes the default.
                    orderStatus = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("orderStatus",
                        "order_status", reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }

                5 -> {
                    orderAmountAlias = this.nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }

                6 -> {
                    amount = this.nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }

                7 -> {
                    formattedAmount = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }

                8 -> {
                    checkoutMode = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }

                9 -> {
                    environment = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }

                10 -> {
                    checkoutUrl = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }

                11 -> {
                    alreadyPaid = this.nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }

                12 -> {
                    reused = this.nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffefff.toInt()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffe003 has bits 2 to 12 clear, meaning every defaulted key was present. In that case
        // orderStatus is non-null, because only branch 4 sets it and that branch rejects null.
        if (mask0 == 0xffffe003.toInt()) {
            return CashfreeOrderResponse(
                orderId = orderId ?: throw Util.missingProperty("orderId", "order_id", reader),
                paymentSessionId = paymentSessionId ?: throw Util.missingProperty("paymentSessionId",
                    "payment_session_id", reader), jobToken = jobToken, orderToken = orderToken,
                orderStatus = orderStatus!!, orderAmountAlias = orderAmountAlias, amount = amount,
                formattedAmount = formattedAmount, checkoutMode = checkoutMode, environment =
                    environment, checkoutUrl = checkoutUrl, alreadyPaid = alreadyPaid, reused = reused)
        } else {
            // Example: a reply with only order_id, payment_session_id and order_status leaves
            // mask0 at 0xffffffef. Bits 2, 3 and 5 to 12 are still set, so the constructor uses
            // defaults for those parameters and ignores the nulls passed in their slots.
            @Suppress("UNCHECKED_CAST")
            var localConstructor = this.constructorRef
            if (localConstructor == null) {
                // The parameter types must match the data class constructor in order and boxing,
                // followed by the Int mask and the marker. Adding or reordering a property means
                // changing this list, options, the bit masks and toJson together.
                localConstructor = CashfreeOrderResponse::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, Double::class.javaObjectType, Double::class.javaObjectType,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    Boolean::class.javaObjectType, Boolean::class.javaObjectType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            // orderStatus can be null here only while its bit is still set, and then the
            // constructor substitutes ACTIVE.
            return localConstructor.newInstance(
                orderId ?: throw Util.missingProperty("orderId", "order_id", reader),
                paymentSessionId ?: throw Util.missingProperty("paymentSessionId",
                    "payment_session_id", reader),
                jobToken,
                orderToken,
                orderStatus,
                orderAmountAlias,
                amount,
                formattedAmount,
                checkoutMode,
                environment,
                checkoutUrl,
                alreadyPaid,
                reused,
                mask0,
                null
            )
        }
    }

    /**
     * A null value throws instead of writing JSON null, so callers that need null support wrap the
     * adapter with nullSafe().
     */
    public override fun toJson(writer: JsonWriter, `value`: CashfreeOrderResponse?) {
        if (`value` == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("order_id")
        this.stringAdapter.toJson(writer, `value`.orderId)
        writer.name("payment_session_id")
        this.stringAdapter.toJson(writer, `value`.paymentSessionId)
        writer.name("job_token")
        this.nullableStringAdapter.toJson(writer, `value`.jobToken)
        writer.name("order_token")
        this.nullableStringAdapter.toJson(writer, `value`.orderToken)
        writer.name("order_status")
        this.stringAdapter.toJson(writer, `value`.orderStatus)
        writer.name("order_amount")
        this.nullableDoubleAdapter.toJson(writer, `value`.orderAmountAlias)
        writer.name("amount")
        this.nullableDoubleAdapter.toJson(writer, `value`.amount)
        writer.name("formatted_amount")
        this.nullableStringAdapter.toJson(writer, `value`.formattedAmount)
        writer.name("checkout_mode")
        this.nullableStringAdapter.toJson(writer, `value`.checkoutMode)
        writer.name("environment")
        this.nullableStringAdapter.toJson(writer, `value`.environment)
        writer.name("checkout_url")
        this.nullableStringAdapter.toJson(writer, `value`.checkoutUrl)
        writer.name("already_paid")
        this.nullableBooleanAdapter.toJson(writer, `value`.alreadyPaid)
        writer.name("reused")
        this.nullableBooleanAdapter.toJson(writer, `value`.reused)
        writer.endObject()
    }

    /**
     * The capacity of 43 equals the length of the resulting text.
     */
    public override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("CashfreeOrderResponse").append(')') }
}
