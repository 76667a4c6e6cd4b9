/*
 * Converts AuthSession to and from JSON. fromJson matches each key to an index in options, decodes
 * its value with the delegate adapter for that type and clears that field's bit in a mask. toJson
 * writes all four keys in a fixed order through the same delegates. When all four fields were
 * present, the plain constructor is called. Otherwise the Kotlin defaults constructor is looked up
 * by reflection, cached, and given the mask so that absent fields take their defaults.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AuthSessionJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AuthSession>() {
    /**
     * The index order here fixes the when branches in fromJson: 0 is token, 1 is user, 2 is
     * logged_in and 3 is login_expires_in.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("token", "user", "logged_in", "login_expires_in")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "token")

    private val nullableUserAdapter: JsonAdapter<User?> =
        moshi.adapter(User::class.java, emptySet(), "user")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "loggedIn")

    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "loginExpiresIn")

    /**
     * Holds the reflected defaults constructor after its first lookup so later calls reuse it;
     * volatile so other threads see the stored reference.
     */
    @Volatile
    private var constructorRef: Constructor<AuthSession>? = null

    override fun fromJson(reader: JsonReader): AuthSession? {
        var token: String? = null
        var user: User? = null
        var loggedIn: Boolean? = null
        var loginExpiresIn: Long? = null

        // Starts with all bits set, and bit n is cleared when option n is read, so a set bit marks
        // a field that takes its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are dropped together with their values instead of failing the
                    // parse.
                    reader.skipName()
                    reader.skipValue()
                    continue
                }
                // token
                0 -> {
                    token = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x01.inv()
                    continue
                }
                // user
                1 -> {
                    user = nullableUserAdapter.fromJson(reader)
                    mask0 = mask0 and 0x02.inv()
                    continue
                }
                // loggedIn
                2 -> {
                    loggedIn = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0x04.inv()
                    continue
                }
                // loginExpiresIn
                3 -> {
                    loginExpiresIn = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x08.inv()
                    continue
                }
            }
        }
        reader.endObject()

        // All four keys were seen only when the low four bits are cleared, so no default is
        // needed.
        if (mask0 == 0xFFFFFFF0.toInt()) {
            return AuthSession(
                token = token,
                user = user,
                loggedIn = loggedIn,
                loginExpiresIn = loginExpiresIn,
            )
        }

        // The parameter types match the constructor's four fields plus an Int mask and a marker,
        // which is the signature Kotlin gives the constructor that fills default arguments.
        val localConstructor = constructorRef ?: run {
            val parameterTypes = arrayOf(
                String::class.java,
                User::class.java,
                Boolean::class.javaObjectType,
                Long::class.javaObjectType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            )
            AuthSession::class.java
                .getDeclaredConstructor(*parameterTypes)
                .also { constructorRef = it }
        }
        // For example, JSON with only token and user leaves mask 0xFFFFFFFC, with bits 2 and 3
        // set, so loggedIn and loginExpiresIn take their null defaults; the trailing null fills
        // the marker slot.
        return localConstructor.newInstance(
            token,
            user,
            loggedIn,
            loginExpiresIn,
            mask0,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: AuthSession?) {
        // Null values are refused, so callers must wrap the adapter with nullSafe to write them.
        if (value_ == null) throw NullPointerException(
            "value_ was null! Wrap in .nullSafe() to write nullable values.",
        )
        writer.beginObject()
        writer.name("token")
        nullableStringAdapter.toJson(writer, value_.token)
        writer.name("user")
        nullableUserAdapter.toJson(writer, value_.user)
        writer.name("logged_in")
        nullableBooleanAdapter.toJson(writer, value_.loggedIn)
        writer.name("login_expires_in")
        nullableLongAdapter.toJson(writer, value_.loginExpiresIn)
        writer.endObject()
    }

    override fun toString(): String = buildString(capacity = 33) {
        append("GeneratedJsonAdapter(").append("AuthSession").append(')')
    }
}
