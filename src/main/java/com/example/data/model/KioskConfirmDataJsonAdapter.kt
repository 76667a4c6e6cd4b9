/*
 * Reads and writes a KioskConfirmData as a JSON object with six optional keys. fromJson clears one
 * bit of mask0 for each known key it reads and skips unknown keys. When every key was present, it
 * calls the primary constructor. Otherwise it calls a defaults constructor found by reflection and
 * cached in constructorRef, passing the mask so that missing fields take their declared defaults.
 * toJson writes all six keys in options order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KioskConfirmDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<KioskConfirmData>() {
  /**
   * Indices 0 to 5 here select the when branches below, so reordering one list without the other
   * would swap fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("claim_id", "job_token",
      "machine_id", "filename", "pages", "status")

  /**
   * A boxed Integer lets claim_id and pages hold JSON null, and this one adapter serves both
   * fields.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "claimId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "jobToken")

  @Volatile
  private var constructorRef: Constructor<KioskConfirmData>? = null

  public override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("KioskConfirmData").append(')') }

  public override fun fromJson(reader: JsonReader): KioskConfirmData {
    var claimId: Int? = null
    var jobToken: String? = null
    var machineId: String? = null
    var filename: String? = null
    var pages: Int? = null
    var status: String? = null
    // All bits start set, and each key that is read clears its bit, so a bit still set means that
    // parameter must take its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          claimId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 0).inv()
        }

        1 -> {
          jobToken = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }

        2 -> {
          machineId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 2).inv()
        }

        3 -> {
          filename = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 3).inv()
        }

        4 -> {
          pages = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 4).inv()
        }

        5 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 5).inv()
        }

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -64 is -1 with bits 0 to 5 cleared, which happens only when all six keys appeared. Example:
    // if status is omitted, bit 5 stays set, the mask is -32, and the defaults constructor fills
    // status with "queued".
    if (mask0 == -64) {
      // Every defaulted parameter was read, so the primary constructor can be called directly.
      return KioskConfirmData(
          claimId = claimId,
          jobToken = jobToken,
          machineId = machineId,
          filename = filename,
          pages = pages,
          status = status,
          )
    }
    // Otherwise go through the synthetic defaults constructor so unset parameters get their defaults.
    val localConstructor: Constructor<KioskConfirmData> = constructorRef
        ?: KioskConfirmData::class.java.getDeclaredConstructor(Int::class.javaObjectType,
            String::class.java, String::class.java, String::class.java, Int::class.javaObjectType,
            String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
    // The argument order matches the getDeclaredConstructor lookup above: six values, then the int
    // mask, then null for the marker.
    return localConstructor.newInstance(
        claimId,
        jobToken,
        machineId,
        filename,
        pages,
        status,
        mask0,
        null,
        )
  }

  /**
   * Each key is passed to the writer even when its value is null, and in the same order as
   * options.
   */
  public override fun toJson(writer: JsonWriter, `value`: KioskConfirmData?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("claim_id")
    nullableIntAdapter.toJson(writer, value.claimId)
    writer.name("job_token")
    nullableStringAdapter.toJson(writer, value.jobToken)
    writer.name("machine_id")
    nullableStringAdapter.toJson(writer, value.machineId)
    writer.name("filename")
    nullableStringAdapter.toJson(writer, value.filename)
    writer.name("pages")
    nullableIntAdapter.toJson(writer, value.pages)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value.status)
    writer.endObject()
  }
}
