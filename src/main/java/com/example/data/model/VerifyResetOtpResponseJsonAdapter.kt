/*
 * Converts VerifyResetOtpResponse to and from JSON. fromJson reads the four known keys into
 * locals, records in a bit mask which ones appeared, and skips any others. When all four appeared
 * it calls the constructor directly; otherwise it looks up Kotlin's default-argument constructor
 * once, caches it, and passes the mask so that missing fields take their declared defaults. toJson
 * writes all four keys in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class VerifyResetOtpResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<VerifyResetOtpResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("email", "reset_token", "verified",
      "remaining_attempts")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "email")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "verified")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "remainingAttempts")

  /**
   * Cached reflective constructor; volatile so that a value stored by one thread is visible to
   * others, and a race only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<VerifyResetOtpResponse>? = null

  public override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("VerifyResetOtpResponse").append(')') }

  public override fun fromJson(reader: JsonReader): VerifyResetOtpResponse {
    var email: String? = null
    var resetToken: String? = null
    var verified: Boolean? = null
    var remainingAttempts: Int? = null
    // Starts with all bits set; bit n is cleared when the key at options index n is read, even if
    // its value is JSON null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          email = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0xfffffffe).toInt()
        }

        1 -> {
          resetToken = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0xfffffffd).toInt()
        }

        2 -> {
          verified = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and (0xfffffffb).toInt()
        }

        3 -> {
          remainingAttempts = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (0xfffffff7).toInt()
        }

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Only bits 0 to 3 track parameters, so 0xfffffff0 means all four keys were read. Example:
    // with only email and verified present, mask0 is 0xfffffffa, bits 1 and 3 stay set, and
    // resetToken and remainingAttempts get their defaults.
    if (mask0 == 0xfffffff0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly.
      return VerifyResetOtpResponse(
          email = email,
          resetToken = resetToken,
          verified = verified,
          remainingAttempts = remainingAttempts
      )
    } else {
      val localConstructor: Constructor<VerifyResetOtpResponse> = this.constructorRef ?:
          VerifyResetOtpResponse::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Boolean::class.javaObjectType, Int::class.javaObjectType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // Set bits in the mask tell the constructor which parameters to replace with defaults; the
      // trailing null fills the marker slot.
      return localConstructor.newInstance(
          email,
          resetToken,
          verified,
          remainingAttempts,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, `value`: VerifyResetOtpResponse?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("email")
    nullableStringAdapter.toJson(writer, `value`.email)
    writer.name("reset_token")
    nullableStringAdapter.toJson(writer, `value`.resetToken)
    writer.name("verified")
    nullableBooleanAdapter.toJson(writer, `value`.verified)
    writer.name("remaining_attempts")
    nullableIntAdapter.toJson(writer, `value`.remainingAttempts)
    writer.endObject()
  }
}
