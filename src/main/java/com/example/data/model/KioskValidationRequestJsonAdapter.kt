/*
 * Converts KioskValidationRequest to and from JSON for Moshi. fromJson fills locals by key. It
 * fails at once on a null qr_token, and fails after the object closes if qr_token is missing.
 * mask0 records whether reservation_token appeared, and that mask chooses between the plain
 * constructor and a cached reflective one that applies defaults.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KioskValidationRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KioskValidationRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("qr_token", "reservation_token")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "qrToken")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "reservationToken")

  @Volatile
  private var constructorRef: Constructor<KioskValidationRequest>? = null

  public override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("KioskValidationRequest").append(')') }


    override fun fromJson(reader: JsonReader): KioskValidationRequest {
    var localQrToken: String? = null
    var localReservationToken: String? = null
    // Only reservationToken has a default, so only its bit ever changes: value 2, for parameter
    // position 1.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A qr_token that is present but null throws here, before the rest of the object is
          // read.
          localQrToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("qrToken",
              "qr_token", reader)
        }
        1 -> {
          localReservationToken = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (2.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffd is -1 minus bit 2, meaning reservation_token was present, even if it was null.
    // Without that key the mask stays -1, and the defaults constructor supplies null.
    if (mask0 == 0xfffffffd.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return KioskValidationRequest(
          qrToken = localQrToken ?: throw Util.missingProperty("qrToken", "qr_token", reader),
          reservationToken = localReservationToken
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<KioskValidationRequest> = this.constructorRef ?:
          KioskValidationRequest::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
          localQrToken ?: throw Util.missingProperty("qrToken", "qr_token", reader),
          localReservationToken,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: KioskValidationRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("qr_token")
    stringAdapter.toJson(writer, value.qrToken)
    writer.name("reservation_token")
    nullableStringAdapter.toJson(writer, value.reservationToken)
    writer.endObject()
  }
}
