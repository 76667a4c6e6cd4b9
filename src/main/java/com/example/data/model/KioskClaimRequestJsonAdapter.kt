/*
 * Reads and writes a KioskClaimRequest as a JSON object with the keys qr_token, print_code and
 * reservation_token. fromJson matches each key against the options table and records in a bit mask
 * whether reservation_token appeared. That mask then selects either the plain constructor or a
 * defaults constructor found by reflection and cached in constructorRef. toJson writes the same
 * three keys in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KioskClaimRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<KioskClaimRequest>() {
  /**
   * The index of each name here is what selectName returns, so this order must match the when
   * branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("qr_token", "print_code",
      "reservation_token")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "qrToken")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "reservationToken")

  /**
   * The constructor is looked up on first use; Volatile lets other threads see the cached value,
   * and a race only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<KioskClaimRequest>? = null

  /**
   * 39 is the exact length: 21 characters for the prefix, 17 for the class name and one for the
   * closing parenthesis.
   */
  public override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("KioskClaimRequest").append(')') }

  public override fun fromJson(reader: JsonReader): KioskClaimRequest {
    var qrToken: String? = null
    var printCode: String? = null
    var reservationToken: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null here throws instead of storing null, because qr_token must be a non-null
        // string.
        0 -> qrToken = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("qrToken", "qr_token", reader)

        1 -> printCode = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("printCode", "print_code", reader)

        2 -> {
          reservationToken = nullableStringAdapter.fromJson(reader)
          // Clearing bit 2 marks reservation_token as supplied, even when its value was an
          // explicit JSON null.
          mask0 = mask0 and (1 shl 2).inv()
        }

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -1 with only bit 2 cleared is -5. qr_token and print_code are not tracked in the mask, since
    // they are required on both paths.
    if (mask0 == -5) {
      // Every defaulted parameter was read, so the primary constructor can be called directly.
      return KioskClaimRequest(
          qrToken = qrToken ?: throw Util.missingProperty("qrToken", "qr_token", reader),
          printCode = printCode ?: throw Util.missingProperty("printCode", "print_code", reader),
          reservationToken = reservationToken,
          )
    }
    // Otherwise go through the synthetic defaults constructor so unset parameters get their defaults.
    val localConstructor: Constructor<KioskClaimRequest> = constructorRef
        ?: KioskClaimRequest::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
    // The mask still has bit 2 set, which makes the constructor use the default for
    // reservationToken; the trailing null fills the marker parameter.
    return localConstructor.newInstance(
        qrToken ?: throw Util.missingProperty("qrToken", "qr_token", reader),
        printCode ?: throw Util.missingProperty("printCode", "print_code", reader),
        reservationToken,
        mask0,
        null,
        )
  }

  public override fun toJson(writer: JsonWriter, `value`: KioskClaimRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("qr_token")
    stringAdapter.toJson(writer, value.qrToken)
    writer.name("print_code")
    stringAdapter.toJson(writer, value.printCode)
    writer.name("reservation_token")
    nullableStringAdapter.toJson(writer, value.reservationToken)
    writer.endObject()
  }
}
