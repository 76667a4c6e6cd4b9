/*
 * Converts between JSON objects and SendWhatsappOtpRequest with Moshi, using the snake_case keys
 * listed in options. fromJson reads each recognised key into a local variable, skips unknown keys,
 * and clears a bit in mask0 for each optional key it sees. Afterwards the mask decides between two
 * paths: call the plain constructor, or find the Kotlin defaults constructor by reflection so that
 * absent keys take their declared defaults. That reflected constructor is cached in constructorRef
 * and reused across calls. toJson writes all eight properties in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class SendWhatsappOtpRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SendWhatsappOtpRequest>() {
    /**
     * The position of each name here is the index that selectName returns. This order must match
     * the when branches in fromJson and the bit each branch clears.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("mobile", "email",
            "email_verification_token", "verification_token", "email_token", "otp_id",
            "name", "enrollment")

    /**
     * Used for mobile and email, which may not be null; the last argument only names the property
     * in error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "mobile")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "emailVerificationToken")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
        "otpId")

    /**
     * Holds the defaults constructor after the first reflective lookup. It is volatile so a value
     * stored by one thread is seen by others; a race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<SendWhatsappOtpRequest>? = null

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("SendWhatsappOtpRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): SendWhatsappOtpRequest {
        var mobile: String? = null
        var email: String? = null
        var emailVerificationToken: String? = null
        var verificationToken: String? = null
        var emailToken: String? = null
        var otpId: Int? = null
        var name: String? = null
        var enrollment: String? = null
        // Starts with all bits set. Bit i stands for the constructor parameter at index i and is
        // cleared once its key is read, so a bit still set means "use the default".
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A key that is present but holds JSON null fails here through unexpectedNull.
                    // A key that is absent altogether is caught later by missingProperty.
                    mobile = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mobile",
                            "mobile", reader)
                }
                1 -> {
                    email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email",
                            "email", reader)
                }
                2 -> {
                    emailVerificationToken = nullableStringAdapter.fromJson(reader)
                    // Clears bit 2 (0xfffffffb has only that bit unset), which matches
                    // emailVerificationToken's parameter index. The other optional branches clear
                    // bits 3 to 7 the same way.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    verificationToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    emailToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    otpId = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    enrollment = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
            }
        }
        reader.endObject()
        // Bits 0 and 1 are never cleared because mobile and email have no defaults, so 0xffffff03
        // means all six optional keys were seen. Example: a body without otp_id leaves bit 5 set,
        // giving 0xffffff23, and falls through to the defaults constructor.
        if (mask0 == 0xffffff03.toInt()) {
            // All parameters with defaults are set, call the constructor directly.
            @Suppress("UNCHECKED_CAST")
            return SendWhatsappOtpRequest(
                mobile = mobile ?: throw Util.missingProperty("mobile", "mobile", reader),
                email = email ?: throw Util.missingProperty("email", "email", reader),
                emailVerificationToken = emailVerificationToken,
                verificationToken = verificationToken,
                emailToken = emailToken,
                otpId = otpId,
                name = name,
                enrollment = enrollment
            )
        }
        // Some parameters with defaults are missing, use the synthetic defaults constructor.
        @Suppress("DEPRECATION")
        var localConstructor: Constructor<SendWhatsappOtpRequest>? = this.constructorRef
        if (localConstructor == null) {
            // Looks up the constructor that takes the eight properties, then an int mask and a
            // marker argument. The parameter types must match the data class in order, or the
            // lookup throws NoSuchMethodException.
            localConstructor = SendWhatsappOtpRequest::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, Int::class.javaObjectType, String::class.java, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = localConstructor
        }
        // The defaults constructor substitutes the declared default for every parameter whose mask
        // bit is still set, so the null locals passed for absent keys are ignored. The trailing
        // null fills the marker slot.
        return localConstructor.newInstance(
            mobile ?: throw Util.missingProperty("mobile", "mobile", reader),
            email ?: throw Util.missingProperty("email", "email", reader),
            emailVerificationToken,
            verificationToken,
            emailToken,
            otpId,
            name,
            enrollment,
            mask0,
            null
        )
    }

    /**
     * Writes every property, nullable ones included, in the same order as options. A null value
     * itself is rejected rather than written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: SendWhatsappOtpRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("mobile")
        stringAdapter.toJson(writer, value_.mobile)
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.name("email_verification_token")
        nullableStringAdapter.toJson(writer, value_.emailVerificationToken)
        writer.name("verification_token")
        nullableStringAdapter.toJson(writer, value_.verificationToken)
        writer.name("email_token")
        nullableStringAdapter.toJson(writer, value_.emailToken)
        writer.name("otp_id")
        nullableIntAdapter.toJson(writer, value_.otpId)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.name("enrollment")
        nullableStringAdapter.toJson(writer, value_.enrollment)
        writer.endObject()
    }
}
