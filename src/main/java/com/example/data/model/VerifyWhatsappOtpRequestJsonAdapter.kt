/*
 * Converts VerifyWhatsappOtpRequest to and from a JSON object with snake_case keys. fromJson reads
 * the keys in any order into locals and records in a bit mask which optional keys appeared. If any
 * optional key was absent, it builds the object through a reflected defaults constructor that
 * takes the mask; otherwise it uses the plain constructor. toJson writes all six keys in a fixed
 * order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class VerifyWhatsappOtpRequestJsonAdapter(moshi: Moshi) : JsonAdapter<VerifyWhatsappOtpRequest>() {
    /**
     * The position of each name here is the selectName index matched in fromJson, so reordering
     * this list means renumbering the branches and their mask bits.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("mobile",
        "otp", "otp_id", "email", "email_verification_token", "verification_token")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "mobile")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
        "otpId")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "email")

    @Volatile
    private var constructorRef: Constructor<VerifyWhatsappOtpRequest>? = null

    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("VerifyWhatsappOtpRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): VerifyWhatsappOtpRequest {
        var mobile: String? = null
        var otp: String? = null
        var otpId: Int? = null
        var email: String? = null
        var emailVerificationToken: String? = null
        var verificationToken: String? = null
        // Starts with every bit set; reading otp_id through verification_token clears bits 2 to 5,
        // while bits 0 and 1 for the required mobile and otp are never cleared.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null throws unexpectedNull here, an absent key throws
                // missingProperty after parsing, and a repeated key overwrites the earlier value.
                0 -> mobile = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("mobile", "mobile", reader)
                1 -> otp = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("otp", "otp", reader)
                2 -> {
                    otpId = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    email = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    emailVerificationToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    verificationToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                -1 -> {
                    // Names outside options (index -1) are skipped together with their value, so
                    // extra fields do not fail the parse.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // All optional properties were present, so the primary constructor can be used directly
        if (mask0 == -61) {
            // All four optional bits cleared gives -1 and not 0x3C, which is -61; a body with all
            // six keys lands here even if some values are null.
            return VerifyWhatsappOtpRequest(
                mobile ?: throw Util.missingProperty("mobile", "mobile", reader),
                otp ?: throw Util.missingProperty("otp", "otp", reader),
                otpId, email, emailVerificationToken, verificationToken)
        }

        // Some were absent: the synthetic defaults constructor fills them in according to the mask
        val localConstructor: Constructor<VerifyWhatsappOtpRequest> = constructorRef
            ?: VerifyWhatsappOtpRequest::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, Int::class.javaObjectType, String::class.java,
                String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
        // Each optional parameter whose bit is still set takes the default declared by
        // VerifyWhatsappOtpRequest, and the trailing null fills the marker slot. For example, a
        // body with only mobile, otp and email gives -1 and not 8 = -9, so otpId and both tokens
        // take their defaults.
        return localConstructor.newInstance(
            mobile ?: throw Util.missingProperty("mobile", "mobile", reader),
            otp ?: throw Util.missingProperty("otp", "otp", reader),
            otpId, email, emailVerificationToken, verificationToken, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: VerifyWhatsappOtpRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("mobile")
        stringAdapter.toJson(writer, value_.mobile)
        writer.name("otp")
        stringAdapter.toJson(writer, value_.otp)
        writer.name("otp_id")
        // Null optional values go through the nullable adapters; whether the key is still emitted
        // depends on the writer's serializeNulls setting.
        nullableIntAdapter.toJson(writer, value_.otpId)
        writer.name("email")
        nullableStringAdapter.toJson(writer, value_.email)
        writer.name("email_verification_token")
        nullableStringAdapter.toJson(writer, value_.emailVerificationToken)
        writer.name("verification_token")
        nullableStringAdapter.toJson(writer, value_.verificationToken)
        writer.endObject()
    }
}
