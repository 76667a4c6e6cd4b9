/*
 * Reads and writes VerifyPaymentResponse JSON with one nullable adapter per value type, and fields
 * of the same type share it. All eight constructor parameters have defaults, so fromJson clears
 * the bit of each recognised key in mask0. If every key was present, it calls the constructor
 * directly. Otherwise it uses the default-arguments constructor, found by reflection and cached in
 * constructorRef. toJson writes the eight keys in the same order as options.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class VerifyPaymentResponseJsonAdapter : JsonAdapter<VerifyPaymentResponse> {
  /**
   * Option index i matches when branch i and mask bit i, so reordering these names changes which
   * field each value lands in.
   */
  private val options: JsonReader.Options

  private val nullableBooleanAdapter: JsonAdapter<Boolean?>

  private val nullableStringAdapter: JsonAdapter<String?>

  private val nullableLongAdapter: JsonAdapter<Long?>

  private val nullableDoubleAdapter: JsonAdapter<Double?>

  /**
   * Volatile publishes the cached constructor across threads; concurrent first calls may each look
   * it up and store the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<VerifyPaymentResponse>? = null

  public constructor(moshi: Moshi) : super() {
    this.options = JsonReader.Options.of("credited", "gateway_status", "amount_paise", "order_id",
        "status", "message", "print_code", "new_balance")
    this.nullableBooleanAdapter = moshi.adapter<Boolean?>(Boolean::class.javaObjectType,
        emptySet(), "credited")
    this.nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(),
        "gatewayStatus")
    this.nullableLongAdapter = moshi.adapter<Long?>(Long::class.javaObjectType, emptySet(),
        "amountPaise")
    this.nullableDoubleAdapter = moshi.adapter<Double?>(Double::class.javaObjectType, emptySet(),
        "newBalance")
  }

  public override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("VerifyPaymentResponse").append(')') }

  public override fun fromJson(reader: JsonReader): VerifyPaymentResponse {
    var credited: Boolean? = null
    var gatewayStatus: String? = null
    var amountPaise: Long? = null
    var orderId: String? = null
    var status: String? = null
    var message: String? = null
    var printCode: String? = null
    var newBalance: Double? = null
    // Starts with all bits set, and each field that is seen clears its bit. If only credited and
    // status are present, the mask is -1 - 1 - 16 = -18, so the reflective path runs and the other
    // six fields take their defaults.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // If a key repeats, the later value overwrites the earlier one, and its bit is already
      // clear.
      when (reader.selectName(this.options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null is stored as null and still clears the bit, which gives the same
          // null as the default.
          credited = this.nullableBooleanAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 0).inv()
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          gatewayStatus = this.nullableStringAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 1).inv()
          mask0 = mask0 and 1.shl(1).inv()
        }
        2 -> {
          amountPaise = this.nullableLongAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 2).inv()
          mask0 = mask0 and 1.shl(2).inv()
        }
        3 -> {
          orderId = this.nullableStringAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 3).inv()
          mask0 = mask0 and 1.shl(3).inv()
        }
        4 -> {
          status = this.nullableStringAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 4).inv()
          mask0 = mask0 and 1.shl(4).inv()
        }
        5 -> {
          message = this.nullableStringAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 5).inv()
          mask0 = mask0 and 1.shl(5).inv()
        }
        6 -> {
          printCode = this.nullableStringAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 6).inv()
          mask0 = mask0 and 1.shl(6).inv()
        }
        7 -> {
          newBalance = this.nullableDoubleAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 7).inv()
          mask0 = mask0 and 1.shl(7).inv()
        }
        else -> {
        }
      }
    }
    // The closing brace is consumed before any object is built, so malformed trailing input fails
    // here.
    reader.endObject()
    // -256: all eight defaulted parameters (bits 0..7) were present in the JSON
    return if (mask0 == -256) {
      // Every key was present, so every value is passed as read, nulls included, and no reflection
      // is needed.
      VerifyPaymentResponse(
        credited = credited,
        gatewayStatus = gatewayStatus,
        amountPaise = amountPaise,
        orderId = orderId,
        status = status,
        message = message,
        printCode = printCode,
        newBalance = newBalance
      )
    } else {
      // The signature mirrors the primary constructor's eight boxed types, followed by the int
      // mask and the marker type.
      @Suppress("DEPRECATION", "UNCHECKED_CAST")
      val localConstructor: Constructor<VerifyPaymentResponse> = this.constructorRef ?:
          VerifyPaymentResponse::class.java.getDeclaredConstructor(Boolean::class.javaObjectType,
          String::class.java, Long::class.javaObjectType, String::class.java, String::class.java,
          String::class.java, String::class.java, Double::class.javaObjectType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // Parameters whose bits are still set take their defaults, here null, in place of the value
      // passed. The final null fills the marker argument.
      localConstructor.newInstance(
          credited,
          gatewayStatus,
          amountPaise,
          orderId,
          status,
          message,
          printCode,
          newBalance,
          mask0,
          null
      )
    }
  }

  /**
   * A null value throws instead of producing JSON null.
   */
  public override fun toJson(writer: JsonWriter, value_: VerifyPaymentResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every key is written, even for null fields; whether a null pair appears in the output
    // depends on the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("credited")
    this.nullableBooleanAdapter.toJson(writer, value_.credited)
    writer.name("gateway_status")
    this.nullableStringAdapter.toJson(writer, value_.gatewayStatus)
    writer.name("amount_paise")
    this.nullableLongAdapter.toJson(writer, value_.amountPaise)
    writer.name("order_id")
    this.nullableStringAdapter.toJson(writer, value_.orderId)
    writer.name("status")
    this.nullableStringAdapter.toJson(writer, value_.status)
    writer.name("message")
    this.nullableStringAdapter.toJson(writer, value_.message)
    writer.name("print_code")
    this.nullableStringAdapter.toJson(writer, value_.printCode)
    writer.name("new_balance")
    this.nullableDoubleAdapter.toJson(writer, value_.newBalance)
    writer.endObject()
  }
}
