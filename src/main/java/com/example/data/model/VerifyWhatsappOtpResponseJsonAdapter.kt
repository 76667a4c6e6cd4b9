/*
 * Converts VerifyWhatsappOtpResponse to and from JSON, where all seven properties are nullable and
 * optional. fromJson reads keys in any order and clears one mask bit for each key it sees. It
 * calls the primary constructor only when every key appeared. Otherwise a reflected defaults
 * constructor, cached in constructorRef, applies the declared null defaults to the missing
 * properties. toJson writes all seven keys in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class VerifyWhatsappOtpResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<VerifyWhatsappOtpResponse>() {
    /**
     * The index of a name here is both its selectName branch in fromJson and its mask bit (1 shl
     * index), so all three must change together.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("mobile", "whatsapp_verified", "verification_token",
        "whatsapp_verification_token", "token", "remaining_attempts", "attempts_remaining")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "mobile")

    /**
     * The boxed Boolean type lets whatsappVerified hold null when the key is absent or null.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "whatsappVerified")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
        "remainingAttempts")

    @Volatile
    private var constructorRef: Constructor<VerifyWhatsappOtpResponse>? = null

    override fun toString(): String = buildString(47) {
        append("GeneratedJsonAdapter(").append("VerifyWhatsappOtpResponse").append(')') }

    override fun fromJson(reader: JsonReader): VerifyWhatsappOtpResponse {
        var mobile: String? = null
        var verified: Boolean? = null
        var verificationToken: String? = null
        var whatsappVerificationToken: String? = null
        var token: String? = null
        var remainingAttempts: Int? = null
        var attemptsRemaining: Int? = null
        // Bit n, from 0 to 6, is cleared when the key at options index n is read, and a key read
        // with an explicit JSON null still clears its bit.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // No key here is required, so neither a null value nor a missing key throws; a
                    // repeated key keeps the last value read.
                    mobile = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    verified = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    verificationToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    whatsappVerificationToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    token = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    remainingAttempts = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    attemptsRemaining = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv()
                }
                -1 -> {
                    // Unknown names are skipped with their value, so extra fields in the reply are
                    // ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // All properties were present, so the primary constructor can be used directly
        if (mask0 == -128) {
            // Clearing all seven bits gives -1 and not 0x7F = -128, which happens when the body
            // contains every key, even with null values.
            return VerifyWhatsappOtpResponse(mobile, verified, verificationToken,
                whatsappVerificationToken, token, remainingAttempts, attemptsRemaining)
        }

        // Some were absent: the synthetic defaults constructor fills them in according to the mask
        val localConstructor: Constructor<VerifyWhatsappOtpResponse> = constructorRef
            ?: VerifyWhatsappOtpResponse::class.java.getDeclaredConstructor(
                String::class.java, Boolean::class.javaObjectType, String::class.java, String::class.java,
                String::class.java, Int::class.javaObjectType, Int::class.javaObjectType,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
        // For a body with only whatsapp_verified and token, bits 1 and 4 are cleared, giving -1
        // and not 0x12 = -19, so the other five parameters take their null defaults. The trailing
        // null fills the marker slot.
        return localConstructor.newInstance(mobile, verified, verificationToken,
            whatsappVerificationToken, token, remainingAttempts, attemptsRemaining, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: VerifyWhatsappOtpResponse?) {
        // A null top-level value is rejected here; callers that must write null wrap the adapter
        // with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("mobile")
        // Every key is written even when its value is null; whether a null is actually emitted
        // depends on the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value_.mobile)
        writer.name("whatsapp_verified")
        nullableBooleanAdapter.toJson(writer, value_.whatsappVerified)
        writer.name("verification_token")
        nullableStringAdapter.toJson(writer, value_.verificationToken)
        writer.name("whatsapp_verification_token")
        nullableStringAdapter.toJson(writer, value_.whatsappVerificationToken)
        writer.name("token")
        nullableStringAdapter.toJson(writer, value_.token)
        writer.name("remaining_attempts")
        nullableIntAdapter.toJson(writer, value_.remainingAttempts)
        writer.name("attempts_remaining")
        nullableIntAdapter.toJson(writer, value_.attemptsRemaining)
        writer.endObject()
    }
}
