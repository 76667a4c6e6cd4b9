/*
 * Reads and writes User objects as JSON with Moshi, using the snake_case keys of the User model.
 * fromJson walks the object once, fills a local for each field and clears one mask bit for each
 * key it sees. If all thirteen keys were present, it calls the User constructor directly.
 * Otherwise it passes the mask to Kotlin's default-argument constructor, so missing fields take
 * the defaults declared on User. toJson writes every field in a fixed order, and the only shared
 * state is the cached constructor, filled on first use.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UserJsonAdapter(moshi: Moshi) : JsonAdapter<User>() {

    /**
     * Order matters: selectName returns the index in this list, and fromJson's when branches and
     * mask bits (bit n for index n) follow it, so adding a key means updating all three.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "uuid",
        "name",
        "mobile",
        "email",
        "is_email_verified",
        "is_student_verified",
        "college_email",
        "enrollment_number",
        "has_claimed_bonus",
        "bonus_claimed",
        "college_name",
        "token"
    )

    /**
     * The third argument only names the field in Moshi error messages; this one adapter serves id,
     * name, mobile and email.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "id")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "uuid")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "isEmailVerified")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "bonusClaimed")

    /**
     * Looked up by reflection once and shared across calls; two racing threads may each look it
     * up, and the last write is used from then on.
     */
    @Volatile
    private var constructorRef: Constructor<User>? = null

    override fun fromJson(reader: JsonReader): User {
        var id: String? = null
        var uuid: String? = null
        var name: String? = null
        var mobile: String? = null
        var email: String? = null
        // These start as false, but the value only counts when the key was read; a missing key
        // leaves its mask bit set, and the User default applies instead.
        var isEmailVerified: Boolean? = false
        var isStudentVerified: Boolean? = false
        var collegeEmail: String? = null
        var enrollmentNumber: String? = null
        var hasClaimedBonus: Boolean? = false
        var bonusClaimed: Boolean? = null
        var collegeName: String? = null
        var token: String? = null
        // All bits start set, meaning "use default", and each key read clears its bit; for
        // example, JSON with only id and name gives -1 and not 0x1 and not 0x4 = 0xfffffffa.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = stringAdapter.fromJson(reader)
                    // A key present with an explicit JSON null fails here for non-null fields,
                    // while a missing key quietly takes the default.
                    if (id == null) {
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    // Nullable fields accept JSON null and still clear their bit, so an explicit
                    // null overrides the declared default instead of falling back to it.
                    uuid = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    name = stringAdapter.fromJson(reader)
                    if (name == null) {
                        throw Util.unexpectedNull("name", "name", reader)
                    }
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    mobile = stringAdapter.fromJson(reader)
                    if (mobile == null) {
                        throw Util.unexpectedNull("mobile", "mobile", reader)
                    }
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    email = stringAdapter.fromJson(reader)
                    if (email == null) {
                        throw Util.unexpectedNull("email", "email", reader)
                    }
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    isEmailVerified = booleanAdapter.fromJson(reader)
                    if (isEmailVerified == null) {
                        throw Util.unexpectedNull("isEmailVerified", "is_email_verified", reader)
                    }
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    isStudentVerified = booleanAdapter.fromJson(reader)
                    if (isStudentVerified == null) {
                        throw Util.unexpectedNull("isStudentVerified", "is_student_verified", reader)
                    }
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    collegeEmail = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    enrollmentNumber = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x100.inv()
                }
                9 -> {
                    hasClaimedBonus = booleanAdapter.fromJson(reader)
                    if (hasClaimedBonus == null) {
                        throw Util.unexpectedNull("hasClaimedBonus", "has_claimed_bonus", reader)
                    }
                    mask0 = mask0 and 0x200.inv()
                }
                10 -> {
                    bonusClaimed = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0x400.inv()
                }
                11 -> {
                    collegeName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x800.inv()
                }
                12 -> {
                    token = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1000.inv()
                }
                -1 -> {
                    // -1 means a key not in options; skipping the name and then the value leaves
                    // the reader at the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffe000 is -1 with its low 13 bits cleared, meaning every key appeared; the elvis
        // fallbacks below then never fire, because the non-null branches already threw on null.
        if (mask0 == 0xffffe000.toInt()) {
            return User(
                id = id ?: "",
                uuid = uuid,
                name = name ?: "",
                mobile = mobile ?: "",
                email = email ?: "",
                isEmailVerified = isEmailVerified ?: false,
                isStudentVerified = isStudentVerified ?: false,
                collegeEmail = collegeEmail,
                enrollmentNumber = enrollmentNumber,
                hasClaimedBonus = hasClaimedBonus ?: false,
                bonusClaimed = bonusClaimed,
                collegeName = collegeName,
                token = token
            )
        }
        // The parameter types must match User's primary constructor in order, plus Kotlin's
        // trailing Int mask and DefaultConstructorMarker; if User's signature changes, this lookup
        // throws NoSuchMethodException.
        var localConstructor = constructorRef
        if (localConstructor == null) {
            localConstructor =
                User::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                    Boolean::class.javaPrimitiveType,
                    Boolean::class.javaObjectType,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
            constructorRef = localConstructor
        }
        // For each parameter whose mask bit is still set, the constructor uses User's declared
        // default and ignores the placeholder passed in that slot; the marker argument is null.
        return localConstructor.newInstance(
            id, uuid, name, mobile, email, isEmailVerified, isStudentVerified,
            collegeEmail, enrollmentNumber, hasClaimedBonus, bonusClaimed,
            collegeName, token, mask0, null
        )
    }

    /**
     * All thirteen keys are written each time, but a null nullable field appears as JSON null only
     * when the writer's serializeNulls is on; otherwise Moshi's writer drops that key.
     */
    override fun toJson(writer: JsonWriter, value_: User?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id"); stringAdapter.toJson(writer, value_.id)
        writer.name("uuid"); nullableStringAdapter.toJson(writer, value_.uuid)
        writer.name("name"); stringAdapter.toJson(writer, value_.name)
        writer.name("mobile"); stringAdapter.toJson(writer, value_.mobile)
        writer.name("email"); stringAdapter.toJson(writer, value_.email)
        writer.name("is_email_verified"); booleanAdapter.toJson(writer, value_.isEmailVerified)
        writer.name("is_student_verified"); booleanAdapter.toJson(writer, value_.isStudentVerified)
        writer.name("college_email"); nullableStringAdapter.toJson(writer, value_.collegeEmail)
        writer.name("enrollment_number"); nullableStringAdapter.toJson(writer, value_.enrollmentNumber)
        writer.name("has_claimed_bonus"); booleanAdapter.toJson(writer, value_.hasClaimedBonus)
        writer.name("bonus_claimed"); nullableBooleanAdapter.toJson(writer, value_.bonusClaimed)
        writer.name("college_name"); nullableStringAdapter.toJson(writer, value_.collegeName)
        writer.name("token"); nullableStringAdapter.toJson(writer, value_.token)
        writer.endObject()
    }

    /**
     * The capacity of 26 equals the length of the text built below, so the builder never grows.
     */
    override fun toString(): String = buildString(26) {
        append("GeneratedJsonAdapter(").append("User").append(')')
    }
}
