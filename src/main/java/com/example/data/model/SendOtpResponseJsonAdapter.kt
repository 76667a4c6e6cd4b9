/*
 * Converts SendOtpResponse to and from JSON with Moshi for four nullable keys. fromJson records
 * which keys appeared in mask0. If all four appeared, it calls the constructor directly; otherwise
 * it calls a cached reflective defaults constructor so absent keys take their declared null
 * defaults. toJson writes every key in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class SendOtpResponseJsonAdapter(moshi: Moshi) : JsonAdapter<SendOtpResponse>() {
  /**
   * Index order here (otp_id 0 to resend_after 3) must match the when branches and the mask bits
   * 1, 2, 4 and 8.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("otp_id", "masked_email",
      "expires_in", "resend_after")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "otpId")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "maskedEmail")

  @Volatile
  private var constructorRef: Constructor<SendOtpResponse>? = null

  public override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("SendOtpResponse").append(')') }

  public override fun fromJson(reader: JsonReader): SendOtpResponse {
    var otpId: Int? = null
    var maskedEmail: String? = null
    var expiresIn: Int? = null
    var resendAfter: Int? = null
    // Starts with every bit set; each key seen clears its own bit, whether or not its value is
    // null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          otpId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          maskedEmail = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          expiresIn = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          resendAfter = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // ~15 means bits 0 to 3 are all cleared. For example, a body with only otp_id and expires_in
    // gives -1 & ~1 & ~4 = ~5, so it takes the else branch.
    if (mask0 == 15.inv()) {
      return SendOtpResponse(
        otpId = otpId,
        maskedEmail = maskedEmail,
        expiresIn = expiresIn,
        resendAfter = resendAfter,
      )
    } else {
      // Looked up on the first partial body and stored in constructorRef, so later decodes skip
      // the reflection lookup.
      val localConstructor: Constructor<SendOtpResponse> = this.constructorRef ?:
          SendOtpResponse::class.java.getDeclaredConstructor(Integer::class.java, String::class.java,
          Integer::class.java, Integer::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // mask0 keeps bits 2 and 8 set in the example above, so maskedEmail and resendAfter fall
      // back to null. The final null fills the marker parameter.
      return localConstructor.newInstance(
        otpId,
        maskedEmail,
        expiresIn,
        resendAfter,
        mask0,
        null,
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: SendOtpResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("otp_id")
    nullableIntAdapter.toJson(writer, value_.otpId)
    writer.name("masked_email")
    nullableStringAdapter.toJson(writer, value_.maskedEmail)
    writer.name("expires_in")
    nullableIntAdapter.toJson(writer, value_.expiresIn)
    writer.name("resend_after")
    nullableIntAdapter.toJson(writer, value_.resendAfter)
    writer.endObject()
  }
}
