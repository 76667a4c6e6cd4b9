/*
 * Reads a user object into a User and writes it back, as a Moshi adapter pair. fromJson accepts
 * several alias keys per field and reads flags through readBoolFlexible. It merges the values into
 * local variables, then fills fallbacks for id and name before building the User. While reading,
 * student verification and the bonus flag can be switched on but not back off. toJson writes one
 * key per field.
 */
package com.example.data.network

import com.example.data.model.User
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

class UserJsonAdapter {
    @FromJson
    fun fromJson(reader: JsonReader): User {
        // After the loop, a blank id and a blank name are replaced, so an empty string here means
        // the key was not sent.
        var id = ""
        var uuid: String? = null
        var name = ""
        var mobile = ""
        var email = ""
        var isEmailVerified = false
        var isStudentVerified = false
        var collegeEmail: String? = null
        var enrollmentNumber: String? = null
        var hasClaimedBonus = false
        var collegeName: String? = null
        var token: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if (reader.peek() == JsonReader.Token.NULL) {
                reader.nextNull<Any>()
                continue
            }
            when (key) {
                "id" -> {
                    // A numeric id is read as Long and turned back into decimal text, so 42 and
                    // "42" give the same id. Arrays or objects give "", which falls through to the
                    // later fallback.
                    id = when (reader.peek()) {
                        JsonReader.Token.NUMBER -> reader.nextLong().toString()
                        JsonReader.Token.STRING -> reader.nextString()
                        else -> {
                            reader.skipValue()
                            ""
                        }
                    }
                }
                "uuid" -> uuid = reader.nextString()
                "name" -> name = reader.nextString()
                "mobile" -> mobile = reader.nextString()
                "email" -> email = reader.nextString()
                "is_email_verified", "email_verified" -> isEmailVerified = readBoolFlexible(reader)
                "student_verified", "is_student_verified" -> {
                    // Either key can set the flag but neither can clear it, so a true under one
                    // key survives a false under the other, whatever the order.
                    val verified = readBoolFlexible(reader)
                    if (verified) isStudentVerified = true
                }
                "college_email" -> collegeEmail = reader.nextString()
                "enrollment_number", "enrollment" -> enrollmentNumber = reader.nextString()
                "claimed_bonus", "has_claimed_bonus", "bonus_claimed", "is_bonus_claimed" -> {
                    // All four bonus keys combine the same way: any true makes hasClaimedBonus
                    // true.
                    val claimed = readBoolFlexible(reader)
                    if (claimed) hasClaimedBonus = true
                }
                "college_name", "college" -> collegeName = reader.nextString()
                "token", "auth_token" -> token = reader.nextString()
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        // A non-blank college email counts as student verification, even when every verification
        // key was false or absent.
        if (!collegeEmail.isNullOrBlank()) {
            isStudentVerified = true
        }

        // A blank id falls back to uuid, and then to a fixed placeholder when uuid is also
        // missing; a blank name becomes "Student".
        return User(
            id = id.ifBlank { uuid ?: "usr_live" },
            uuid = uuid,
            name = name.ifBlank { "Student" },
            mobile = mobile,
            email = email,
            isEmailVerified = isEmailVerified,
            isStudentVerified = isStudentVerified,
            collegeEmail = collegeEmail,
            enrollmentNumber = enrollmentNumber,
            hasClaimedBonus = hasClaimedBonus,
            collegeName = collegeName,
            token = token
        )
    }

    /**
     * Numbers are true unless they are zero. After trimming, strings are true only for "true" or
     * "yes" in any case, or "1", so "0", "no" and "" read as false. Arrays and objects are skipped
     * and read as false.
     */
    private fun readBoolFlexible(reader: JsonReader): Boolean {
        return when (reader.peek()) {
            JsonReader.Token.BOOLEAN -> reader.nextBoolean()
            JsonReader.Token.NUMBER -> reader.nextInt() != 0
            JsonReader.Token.STRING -> {
                val str = reader.nextString().trim()
                str.equals("true", ignoreCase = true) || str == "1" || str.equals("yes", ignoreCase = true)
            }
            else -> {
                reader.skipValue()
                false
            }
        }
    }

    @ToJson
    fun toJson(writer: JsonWriter, value: User?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("id").value(value.id)
        // uuid and token are left out when null. The other nullable fields go to value() without a
        // check, so the writer's own null handling decides how they appear.
        if (value.uuid != null) {
            writer.name("uuid").value(value.uuid)
        }
        writer.name("name").value(value.name)
        writer.name("mobile").value(value.mobile)
        writer.name("email").value(value.email)
        writer.name("is_email_verified").value(value.isEmailVerified)
        writer.name("is_student_verified").value(value.isStudentVerified)
        writer.name("college_email").value(value.collegeEmail)
        writer.name("enrollment_number").value(value.enrollmentNumber)
        writer.name("has_claimed_bonus").value(value.hasClaimedBonus)
        writer.name("college_name").value(value.collegeName)
        if (value.token != null) {
            writer.name("token").value(value.token)
        }
        writer.endObject()
    }
}
