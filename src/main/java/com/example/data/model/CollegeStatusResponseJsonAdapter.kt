/*
 * Converts CollegeStatusResponse to and from JSON with seven snake_case keys. fromJson reads each
 * recognised key through one of three shared adapters, clears that key's bit in mask0, and skips
 * unknown keys. When the object ends, a mask of -128 means every key was seen and the normal
 * constructor runs. Otherwise a cached synthetic constructor receives the mask and fills the
 * missing fields from their declared defaults. The two Boolean flags reject JSON null, while the
 * other five fields accept it. toJson always writes all seven keys in declaration order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress(
  "DEPRECATION",
  "UNCHECKED_CAST",
  "RedundantExplicitType",
  "LocalVariableName",
  "RedundantVisibilityModifier",
)
public class CollegeStatusResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CollegeStatusResponse>() {
  /**
   * Positions 0 to 6 here are the values selectName returns, so reordering the names means
   * reordering the when branches and mask bits too.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("is_student_verified",
      "has_claimed_bonus", "bonus_claimed", "college_email", "enrollment_number", "college_name",
      "claimed_at")

  /**
   * Shared by is_student_verified and has_claimed_bonus; a null from it is turned into an error in
   * fromJson.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "isStudentVerified")

  /**
   * Uses the boxed Boolean type so bonus_claimed can hold JSON null.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "bonusClaimed")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "collegeEmail")

  @Volatile
  private var constructorRef: Constructor<CollegeStatusResponse>? = null

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("CollegeStatusResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): CollegeStatusResponse {
    // The false and null starting values are only placeholders for absent keys; the bits left set
    // in mask0 make the constructor use its defaults instead.
    var isStudentVerified: Boolean? = false
    var hasClaimedBonus: Boolean? = false
    var bonusClaimed: Boolean? = null
    var collegeEmail: String? = null
    var enrollmentNumber: String? = null
    var collegeName: String? = null
    var claimedAt: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // is_student_verified
          isStudentVerified = booleanAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("isStudentVerified", "is_student_verified", reader)
          // Bit k of mask0 corresponds to constructor parameter k; clearing it marks that value as
          // supplied.
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          // has_claimed_bonus
          hasClaimedBonus = booleanAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("hasClaimedBonus", "has_claimed_bonus", reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          // bonus_claimed
          bonusClaimed = nullableBooleanAdapter.fromJson(reader)
          // An explicit null still clears the bit, so the constructor receives null as a supplied
          // value.
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          // college_email
          collegeEmail = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          // enrollment_number
          enrollmentNumber = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 16.inv()
        }
        5 -> {
          // college_name
          collegeName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 32.inv()
        }
        6 -> {
          // claimed_at
          claimedAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 64.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All seven fields were present, so no defaults are needed
    if (mask0 == -128) {
      return CollegeStatusResponse(
        isStudentVerified = isStudentVerified!!,
        hasClaimedBonus = hasClaimedBonus!!,
        bonusClaimed = bonusClaimed,
        collegeEmail = collegeEmail,
        enrollmentNumber = enrollmentNumber,
        collegeName = collegeName,
        claimedAt = claimedAt
      )
    }
    // Example: a body with only is_student_verified and college_email yields -1 with bits 0 and 3
    // cleared, which is -10, so the other five parameters take defaults. The constructor lookup
    // runs once and is cached in constructorRef.
    val localConstructor: Constructor<CollegeStatusResponse> = this.constructorRef ?:
        CollegeStatusResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType, String::class.java,
        String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
        isStudentVerified,
        hasClaimedBonus,
        bonusClaimed,
        collegeEmail,
        enrollmentNumber,
        collegeName,
        claimedAt,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: CollegeStatusResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("is_student_verified")
    booleanAdapter.toJson(writer, value_.isStudentVerified)
    writer.name("has_claimed_bonus")
    booleanAdapter.toJson(writer, value_.hasClaimedBonus)
    writer.name("bonus_claimed")
    // Null field values are passed straight to the nullable adapters rather than skipped here.
    nullableBooleanAdapter.toJson(writer, value_.bonusClaimed)
    writer.name("college_email")
    nullableStringAdapter.toJson(writer, value_.collegeEmail)
    writer.name("enrollment_number")
    nullableStringAdapter.toJson(writer, value_.enrollmentNumber)
    writer.name("college_name")
    nullableStringAdapter.toJson(writer, value_.collegeName)
    writer.name("claimed_at")
    nullableStringAdapter.toJson(writer, value_.claimedAt)
    writer.endObject()
  }
}
