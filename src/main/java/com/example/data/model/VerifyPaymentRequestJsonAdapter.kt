/*
 * Converts VerifyPaymentRequest to and from JSON. fromJson reads keys by their index in options
 * and collects the values in locals. It also tracks in mask0 which of the two defaulted parameters
 * were seen. When both were seen it calls the constructor directly. Otherwise it looks up the
 * default-arguments constructor by reflection, caches it in constructorRef and passes it the mask,
 * so that omitted parameters take their Kotlin defaults. toJson writes all four keys in a fixed
 * order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class VerifyPaymentRequestJsonAdapter : JsonAdapter<VerifyPaymentRequest> {
  /**
   * Name order here must match the when branches 0 to 3 in fromJson.
   */
  private val options: JsonReader.Options

  /**
   * Shared by orderId, txStatus and purpose; each use turns a null result into an exception.
   */
  private val stringAdapter: JsonAdapter<String>

  private val nullableStringAdapter: JsonAdapter<String?>

  /**
   * Volatile makes a cached constructor visible across threads; concurrent first calls may each
   * look it up and store the same one.
   */
  @Volatile
  private var constructorRef: Constructor<VerifyPaymentRequest>? = null

  public constructor(moshi: Moshi) : super() {
    this.options = JsonReader.Options.of("order_id", "payment_session_id", "tx_status", "purpose")
    this.stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "orderId")
    this.nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(),
        "paymentSessionId")
  }

  public override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("VerifyPaymentRequest").append(')') }

  public override fun fromJson(reader: JsonReader): VerifyPaymentRequest {
    var orderId: String? = null
    var paymentSessionId: String? = null
    var txStatus: String? = null
    var purpose: String? = null
    // All bits start set; clearing bit 1 marks payment_session_id as seen and clearing bit 2 marks
    // tx_status as seen. If only tx_status is present, the mask is -1 - 4 = -5, so bit 1 stays set
    // and paymentSessionId takes its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // orderId and purpose have no default and so no mask bit. An explicit null throws here,
        // and an absent key is caught after endObject.
        0 -> orderId = this.stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("orderId", "order_id", reader)
        1 -> {
          // An explicit JSON null is accepted and still clears the bit.
          paymentSessionId = this.nullableStringAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 1).inv()
          mask0 = mask0 and 1.shl(1).inv()
        }
        2 -> {
          // An explicit null for tx_status throws instead of falling back to SUCCESS.
          txStatus = this.stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("txStatus", "tx_status", reader)
          // $mask = $mask and (1 shl 2).inv()
          mask0 = mask0 and 1.shl(2).inv()
        }
        3 -> purpose = this.stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("purpose", "purpose", reader)
        else -> {
        }
      }
    }
    reader.endObject()
    // -7: both defaulted parameters (bits 1 and 2) were present in the JSON
    return if (mask0 == -7) {
      // Bit 2 is cleared only after the txStatus branch assigned a non-null string, so this cast
      // cannot fail.
      @Suppress("UNCHECKED_CAST")
      VerifyPaymentRequest(
        orderId = orderId ?: throw Util.missingProperty("orderId", "order_id", reader),
        paymentSessionId = paymentSessionId,
        txStatus = txStatus as String,
        purpose = purpose ?: throw Util.missingProperty("purpose", "purpose", reader)
      )
    } else {
      // The signature is four Strings, the int mask and the marker type. It is looked up on first
      // need and reused afterwards.
      @Suppress("DEPRECATION", "UNCHECKED_CAST")
      val localConstructor: Constructor<VerifyPaymentRequest> = this.constructorRef ?:
          VerifyPaymentRequest::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // txStatus may still be null here, but its set bit makes the constructor use SUCCESS. The
      // trailing null fills the marker argument.
      localConstructor.newInstance(
          orderId ?: throw Util.missingProperty("orderId", "order_id", reader),
          paymentSessionId,
          txStatus,
          purpose ?: throw Util.missingProperty("purpose", "purpose", reader),
          mask0,
          null
      )
    }
  }

  /**
   * A null value throws instead of producing JSON null.
   */
  public override fun toJson(writer: JsonWriter, value_: VerifyPaymentRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("order_id")
    this.stringAdapter.toJson(writer, value_.orderId)
    writer.name("payment_session_id")
    this.nullableStringAdapter.toJson(writer, value_.paymentSessionId)
    writer.name("tx_status")
    this.stringAdapter.toJson(writer, value_.txStatus)
    writer.name("purpose")
    this.stringAdapter.toJson(writer, value_.purpose)
    writer.endObject()
  }
}
