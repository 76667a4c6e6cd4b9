/*
 * Reads and writes KioskConnectData as JSON using the data class's field names. fromJson walks the
 * object once, storing each known field and clearing one bit of mask0 for each field seen. When
 * all ten fields were present it calls the plain constructor; when any was absent it calls
 * Kotlin's default-argument constructor, found by reflection and cached in constructorRef, so the
 * declared defaults apply. toJson writes all ten fields in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KioskConnectDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<KioskConnectData>() {
  /**
   * The name order here fixes the index selectName returns, and that index fixes which mask bit
   * each field clears. Reordering one without the other breaks the mapping.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("kiosk_id", "kiosk_code",
      "kiosk_name", "status", "reservation_stage", "qr_token", "reservation_token", "expires_in",
      "browser_url", "manual_url")

  /**
   * Shared by both Int fields, kioskId and expiresIn.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "kioskId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "kioskCode")

  @Volatile
  private var constructorRef: Constructor<KioskConnectData>? = null

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("KioskConnectData").append(')')
  }

  override fun fromJson(reader: JsonReader): KioskConnectData {
    var kioskId: Int? = null
    var kioskCode: String? = null
    var kioskName: String? = null
    var status: String? = null
    var reservationStage: String? = null
    var qrToken: String? = null
    var reservationToken: String? = null
    var expiresIn: Int? = null
    var browserUrl: String? = null
    var manualUrl: String? = null
    // All bits start set, meaning "use the default". Bit i is cleared when field i is read, even
    // if its JSON value is null, so "status": null gives null rather than "busy".
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value and clears the same bit again.
      when (reader.selectName(options)) {
        0 -> {
          kioskId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffeL.toInt()
        }
        1 -> {
          kioskCode = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffdL.toInt()
        }
        2 -> {
          kioskName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffbL.toInt()
        }
        3 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7L.toInt()
        }
        4 -> {
          reservationStage = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffefL.toInt()
        }
        5 -> {
          qrToken = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdfL.toInt()
        }
        6 -> {
          reservationToken = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbfL.toInt()
        }
        7 -> {
          expiresIn = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7fL.toInt()
        }
        8 -> {
          browserUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeffL.toInt()
        }
        9 -> {
          manualUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdffL.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffc00 has only the low ten bits cleared, so this branch runs only when every field
    // appeared.
    if (mask0 == 0xfffffc00.toInt()) {
      return KioskConnectData(
        kioskId = kioskId,
        kioskCode = kioskCode,
        kioskName = kioskName,
        status = status,
        reservationStage = reservationStage,
        qrToken = qrToken,
        reservationToken = reservationToken,
        expiresIn = expiresIn,
        browserUrl = browserUrl,
        manualUrl = manualUrl,
      )
    } else {
      // Example: a body with only kiosk_id and qr_token clears bits 0 and 5, giving mask
      // 0xffffffde. Passing that mask lets status, reservationStage and expiresIn take "busy",
      // "choosing_mode" and 300, and leaves the other fields null.
      @Suppress("UNCHECKED_CAST", "USELESS_CAST")
      val localConstructor: Constructor<KioskConnectData> = this.constructorRef ?:
          KioskConnectData::class.java.getDeclaredConstructor(Int::class.javaObjectType,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, Int::class.javaObjectType, String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
      }
      // The final null fills the DefaultConstructorMarker slot.
      return localConstructor.newInstance(
        kioskId,
        kioskCode,
        kioskName,
        status,
        reservationStage,
        qrToken,
        reservationToken,
        expiresIn,
        browserUrl,
        manualUrl,
        mask0,
        null,
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: KioskConnectData?) {
    // Null values are rejected here; callers needing them must wrap the adapter with nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("kiosk_id")
    nullableIntAdapter.toJson(writer, value_.kioskId)
    writer.name("kiosk_code")
    nullableStringAdapter.toJson(writer, value_.kioskCode)
    writer.name("kiosk_name")
    nullableStringAdapter.toJson(writer, value_.kioskName)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("reservation_stage")
    nullableStringAdapter.toJson(writer, value_.reservationStage)
    writer.name("qr_token")
    nullableStringAdapter.toJson(writer, value_.qrToken)
    writer.name("reservation_token")
    nullableStringAdapter.toJson(writer, value_.reservationToken)
    writer.name("expires_in")
    nullableIntAdapter.toJson(writer, value_.expiresIn)
    writer.name("browser_url")
    nullableStringAdapter.toJson(writer, value_.browserUrl)
    writer.name("manual_url")
    nullableStringAdapter.toJson(writer, value_.manualUrl)
    writer.endObject()
  }
}
