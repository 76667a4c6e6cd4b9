/*
 * Converts RegisterRequest to and from JSON with Moshi. fromJson reads the object once, matching
 * each key to an index in options, keeping values in locals and clearing one bit of mask0 for each
 * optional key it sees. After the object ends it checks the four required strings and builds the
 * result, either directly or through a reflective defaults constructor cached in constructorRef.
 * toJson writes all eleven keys in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class RegisterRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RegisterRequest>() {
    /**
     * The key order here sets the indices that selectName returns in fromJson, so reordering or
     * adding a name means renumbering the when branches and the mask bits to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("otp_id",
            "verification_token", "whatsapp_verification_token", "name", "mobile",
            "email", "password", "email_verification_token", "email_token",
            "whatsapp_token", "otp")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType,
            emptySet(), "otpId")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter<String?>(String::class.java, emptySet(), "verificationToken")

    /**
     * Each adapter is shared by every field of its type. This one can return null for JSON null,
     * which fromJson turns into an error for the required fields.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "name")

    @Volatile
    private var constructorRef: Constructor<RegisterRequest>? = null

    /**
     * Capacity 37 is the exact length of the result: 21 characters for "GeneratedJsonAdapter(", 15
     * for "RegisterRequest" and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(37) {
            append("GeneratedJsonAdapter(").append("RegisterRequest").append(')') }

    override fun fromJson(reader: JsonReader): RegisterRequest {
        // A required local that is still null after the loop means its key never appeared.
        var otpId: Int? = null
        var verificationToken: String? = null
        var whatsappVerificationToken: String? = null
        var name: String? = null
        var mobile: String? = null
        var email: String? = null
        var password: String? = null
        var emailVerificationToken: String? = null
        var emailToken: String? = null
        var whatsappToken: String? = null
        var otp: String? = null
        // All bits start set. Each optional key found clears its own bit, so index 0 clears 1 and
        // index 7 clears 0x80. Required keys at indices 3 to 6 never touch the mask.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped along with their values, so extra fields do not
                    // fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    otpId = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    verificationToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    whatsappVerificationToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    // An explicit JSON null for a required string fails at once with
                    // unexpectedNull, while a missing key is only reported after the loop.
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                            "name", reader)
                }
                4 -> {
                    mobile = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mobile",
                            "mobile", reader)
                }
                5 -> {
                    email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email",
                            "email", reader)
                }
                6 -> {
                    password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password",
                            "password", reader)
                }
                7 -> {
                    emailVerificationToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    emailToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x100.inv()
                }
                9 -> {
                    whatsappToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x200.inv()
                }
                10 -> {
                    otp = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x400.inv()
                }
            }
        }
        reader.endObject()
        // 0xFFFFF878 is -1 with bits 0x787 cleared, so it means all seven optional keys were
        // present, even as null. Example: a body with the four required keys plus otp leaves mask0
        // at 0xFFFFFBFF and takes the else branch.
        if (mask0 == 0xFFFFF878.toInt()) {
            if (name == null) {
                throw Util.missingProperty("name", "name", reader)
            }

            if (mobile == null) {
                throw Util.missingProperty("mobile", "mobile", reader)
            }

            if (email == null) {
                throw Util.missingProperty("email", "email", reader)
            }

            if (password == null) {
                throw Util.missingProperty("password", "password", reader)
            }

            return RegisterRequest(
                otpId = otpId,
                verificationToken = verificationToken,
                whatsappVerificationToken = whatsappVerificationToken,
                name = name,
                mobile = mobile,
                email = email,
                password = password,
                emailVerificationToken = emailVerificationToken,
                emailToken = emailToken,
                whatsappToken = whatsappToken,
                otp = otp
            )
        } else {
            // The parameter list is the eleven properties, then an Int bitmask and a marker,
            // matching the arguments newInstance passes below.
            val localConstructor = this.constructorRef ?:
                    RegisterRequest::class.java.getDeclaredConstructor(Int::class.javaObjectType,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }

            // The checks repeat here because the reflective call has no non-null typing to stop a
            // null reaching these four parameters.
            if (name == null) {
                throw Util.missingProperty("name", "name", reader)
            }

            if (mobile == null) {
                throw Util.missingProperty("mobile", "mobile", reader)
            }

            if (email == null) {
                throw Util.missingProperty("email", "email", reader)
            }

            if (password == null) {
                throw Util.missingProperty("password", "password", reader)
            }

            // Set bits in mask0 tell the constructor which parameters take their declared
            // defaults, so absent optional keys become null. The trailing null fills the marker
            // slot.
            return localConstructor.newInstance(
                otpId,
                verificationToken,
                whatsappVerificationToken,
                name,
                mobile,
                email,
                password,
                emailVerificationToken,
                emailToken,
                whatsappToken,
                otp,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: RegisterRequest?) {
        // A null value is rejected instead of written. Callers who need JSON null must wrap this
        // adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Keys are written in the same order as options, optional ones included. Whether a null
        // optional value appears in the output depends on the writer's serializeNulls setting.
        writer.name("otp_id")
        nullableIntAdapter.toJson(writer, value_.otpId)
        writer.name("verification_token")
        nullableStringAdapter.toJson(writer, value_.verificationToken)
        writer.name("whatsapp_verification_token")
        nullableStringAdapter.toJson(writer, value_.whatsappVerificationToken)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("mobile")
        stringAdapter.toJson(writer, value_.mobile)
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.name("password")
        stringAdapter.toJson(writer, value_.password)
        writer.name("email_verification_token")
        nullableStringAdapter.toJson(writer, value_.emailVerificationToken)
        writer.name("email_token")
        nullableStringAdapter.toJson(writer, value_.emailToken)
        writer.name("whatsapp_token")
        nullableStringAdapter.toJson(writer, value_.whatsappToken)
        writer.name("otp")
        nullableStringAdapter.toJson(writer, value_.otp)
        writer.endObject()
    }
}
