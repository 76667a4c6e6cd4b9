/*
 * Converts SendEmailOtpResponse to and from JSON with Moshi, mapping six snake_case keys to
 * nullable String and Int properties. fromJson reads keys in any order, keeps each value in a
 * local and clears one bit of mask0 per key seen. Once the object closes, the mask picks between
 * the plain constructor and a reflective defaults constructor, which is cached in constructorRef.
 * toJson writes all six keys in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class SendEmailOtpResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<SendEmailOtpResponse>() {
  /**
   * Key order sets the index selectName returns: email is 0 through resend_after at 5, matching
   * the when branches and the bit each clears.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("email", "masked_email", "otp_id",
      "expires_in", "cooldown", "resend_after")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "email")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "otpId")

  @Volatile
  private var constructorRef: Constructor<SendEmailOtpResponse>? = null

  public override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("SendEmailOtpResponse").append(')') }

  public override fun fromJson(reader: JsonReader): SendEmailOtpResponse {
    var email: String? = null
    var maskedEmail: String? = null
    var otpId: Int? = null
    var expiresIn: Int? = null
    var cooldown: Int? = null
    var resendAfter: Int? = null
    // All bits start set, and bit i is cleared when key i appears, even with a null value, so an
    // explicit null is kept rather than replaced by a default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          email = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          maskedEmail = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          otpId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          expiresIn = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          cooldown = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          resendAfter = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // ~63 means bits 0 to 5 are all cleared, so every key was present. For example, a body with
    // only email and otp_id leaves ~5, so the else branch runs.
    if (mask0 == 63.inv()) {
      return SendEmailOtpResponse(
        email = email,
        maskedEmail = maskedEmail,
        otpId = otpId,
        expiresIn = expiresIn,
        cooldown = cooldown,
        resendAfter = resendAfter,
      )
    } else {
      // The int slot and marker type select Kotlin's synthetic defaults constructor. Bits still
      // set in mask0 mark the arguments it replaces with defaults, and the trailing null fills the
      // marker slot.
      val localConstructor: Constructor<SendEmailOtpResponse> = this.constructorRef ?:
          SendEmailOtpResponse::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Integer::class.java, Integer::class.java, Integer::class.java,
          Integer::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
        email,
        maskedEmail,
        otpId,
        expiresIn,
        cooldown,
        resendAfter,
        mask0,
        null,
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: SendEmailOtpResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("email")
    nullableStringAdapter.toJson(writer, value_.email)
    writer.name("masked_email")
    nullableStringAdapter.toJson(writer, value_.maskedEmail)
    writer.name("otp_id")
    nullableIntAdapter.toJson(writer, value_.otpId)
    writer.name("expires_in")
    nullableIntAdapter.toJson(writer, value_.expiresIn)
    writer.name("cooldown")
    nullableIntAdapter.toJson(writer, value_.cooldown)
    writer.name("resend_after")
    nullableIntAdapter.toJson(writer, value_.resendAfter)
    writer.endObject()
  }
}
