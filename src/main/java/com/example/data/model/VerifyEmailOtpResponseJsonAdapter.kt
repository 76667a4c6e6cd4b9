/*
 * Reads and writes VerifyEmailOtpResponse as a JSON object through Moshi, with one nullable
 * adapter per value type shared by all fields of that type. All seven properties have defaults, so
 * fromJson does not throw for a missing or null key. It records in a bit mask which keys appeared
 * and uses the direct constructor only when all seven did. toJson writes all seven keys in
 * declaration order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused", "DEPRECATION")
class VerifyEmailOtpResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<VerifyEmailOtpResponse>() {
    /**
     * A key's index in this list is its selectName result, from 0 for email through 6 for
     * attempts_remaining; any other key yields -1 and is skipped.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("email", "email_verified",
        "verification_token", "email_verification_token", "token", "remaining_attempts",
        "attempts_remaining")

    /**
     * Shared by email, verification_token, email_verification_token and token.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = 
        moshi.adapter(String::class.java, emptySet(), "email")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(
        Boolean::class.javaObjectType,
        emptySet(), "emailVerified")

    /**
     * Shared by remaining_attempts and attempts_remaining.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = 
        moshi.adapter(Int::class.javaObjectType, emptySet(), "remainingAttempts")

    /**
     * Cached on the first read that omits any key; concurrent first reads may each look it up, and
     * the last write wins.
     */
    @Volatile
    private var constructorRef: Constructor<VerifyEmailOtpResponse>? = null

    /**
     * Capacity 44 is the length of GeneratedJsonAdapter(VerifyEmailOtpResponse): 21 + 22 + 1
     * characters.
     */
    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("VerifyEmailOtpResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): VerifyEmailOtpResponse {
        var email: String? = null
        var emailVerified: Boolean? = null
        var verificationToken: String? = null
        var emailVerificationToken: String? = null
        var token: String? = null
        var remainingAttempts: Int? = null
        var attemptsRemaining: Int? = null
        // Starts with all bits set; reading key i clears bit i for bits 0 through 6, even when the
        // value is JSON null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    email = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    emailVerified = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    verificationToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    emailVerificationToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    token = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    remainingAttempts = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    attemptsRemaining = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffff80 has bits 0 to 6 cleared, so all seven keys were present. For example,
        // {"email":"a","token":"t"} clears only bits 0 and 4, leaving 0xffffffee, so the else
        // branch runs.
        if (mask0 == 0xffffff80.toInt()) {
            return VerifyEmailOtpResponse(
                email = email,
                emailVerified = emailVerified,
                verificationToken = verificationToken,
                emailVerificationToken = emailVerificationToken,
                token = token,
                remainingAttempts = remainingAttempts,
                attemptsRemaining = attemptsRemaining
            )
        } else {
            // Looks up the synthetic default-argument constructor by reflection: seven values,
            // then the Int mask, then a marker parameter passed as null.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<VerifyEmailOtpResponse> = this.constructorRef ?:
        VerifyEmailOtpResponse::class.java.getDeclaredConstructor(String::class.java,
                Boolean::class.javaObjectType, String::class.java, String::class.java,
                String::class.java, Int::class.javaObjectType, Int::class.javaObjectType,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it }
            // Each bit still set in mask0 makes the constructor use that parameter's null default,
            // so absent keys and explicit nulls both end up null.
            return localConstructor.newInstance(
                email,
                emailVerified,
                verificationToken,
                emailVerificationToken,
                token,
                remainingAttempts,
                attemptsRemaining,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: VerifyEmailOtpResponse?) {
        // A null root value is rejected; callers wrap the adapter with nullSafe() to allow it.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Null properties reach the writer as nulls, which it omits unless its serializeNulls
        // setting is on.
        writer.beginObject()
        writer.name("email")
        nullableStringAdapter.toJson(writer, value_.email)
        writer.name("email_verified")
        nullableBooleanAdapter.toJson(writer, value_.emailVerified)
        writer.name("verification_token")
        nullableStringAdapter.toJson(writer, value_.verificationToken)
        writer.name("email_verification_token")
        nullableStringAdapter.toJson(writer, value_.emailVerificationToken)
        writer.name("token")
        nullableStringAdapter.toJson(writer, value_.token)
        writer.name("remaining_attempts")
        nullableIntAdapter.toJson(writer, value_.remainingAttempts)
        writer.name("attempts_remaining")
        nullableIntAdapter.toJson(writer, value_.attemptsRemaining)
        writer.endObject()
    }
}
