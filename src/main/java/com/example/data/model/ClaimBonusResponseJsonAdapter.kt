/*
 * Converts ClaimBonusResponse to and from a JSON object with the keys bonus_amount,
 * new_wallet_balance and message. fromJson matches each key against options, reads its value with
 * the shared double or string adapter, and clears one bit in a presence mask. Once the object
 * ends, the mask decides between the plain constructor and a cached reflective default-value
 * constructor. toJson writes all three keys in a fixed order.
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
public class ClaimBonusResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ClaimBonusResponse>() {
  /**
   * Index order here must match the when branches in fromJson: 0 is bonus_amount, 1 is
   * new_wallet_balance, 2 is message.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("bonus_amount",
      "new_wallet_balance", "message")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
      emptySet(), "bonusAmount")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "message")

  @Volatile
  private var constructorRef: Constructor<ClaimBonusResponse>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("ClaimBonusResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): ClaimBonusResponse {
    // 0.0 only fills the primitive slot when the key is absent; the bit left set in the mask tells
    // the constructor to use its default instead.
    var bonusAmount: Double? = 0.0
    var newWalletBalance: Double? = 0.0
    var message: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // bonus_amount
          bonusAmount = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bonusAmount",
              "bonus_amount", reader)
          // A JSON null throws above, before this bit is cleared; a repeated key overwrites the
          // earlier value.
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          // new_wallet_balance
          newWalletBalance = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("newWalletBalance",
              "new_wallet_balance", reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          // message
          message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
              "message", reader)
          mask0 = mask0 and 4.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All three fields were present, so no defaults are needed
    if (mask0 == -8) {
      return ClaimBonusResponse(
        bonusAmount = bonusAmount!!,
        newWalletBalance = newWalletBalance!!,
        message = message!!
      )
    }
    // Example: if only bonus_amount is present, mask0 = -1 and ~1 = -2. Bits 1 and 2 stay set, so
    // the synthetic constructor uses declared defaults for newWalletBalance and message. The
    // trailing null fills the DefaultConstructorMarker parameter.
    val localConstructor: Constructor<ClaimBonusResponse> = this.constructorRef ?:
        ClaimBonusResponse::class.java.getDeclaredConstructor(Double::class.javaPrimitiveType,
        Double::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
        bonusAmount,
        newWalletBalance,
        message,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: ClaimBonusResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("bonus_amount")
    doubleAdapter.toJson(writer, value_.bonusAmount)
    writer.name("new_wallet_balance")
    doubleAdapter.toJson(writer, value_.newWalletBalance)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.endObject()
  }
}
