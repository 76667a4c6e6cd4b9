/*
 * Converts KioskInfo to and from JSON for Moshi. fromJson reads keys in any order through the
 * options table, keeps each value in a local and clears a bit in mask0 for each key it sees. It
 * then calls the plain constructor when all seven keys came in, and otherwise a reflective
 * constructor that fills in defaults for the bits still set. toJson writes all seven keys in a
 * fixed order. The three value adapters are obtained from the Moshi instance once, when the
 * adapter is built.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KioskInfoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KioskInfo>() {
  /**
   * The index order here must match the when branches in fromJson: selectName returns 0 for "id"
   * through 6 for "is_online", and -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "machine_id", "machine_name", "location",
      "campus", "status", "is_online")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "machineId")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "isOnline")

  /**
   * The defaults constructor is looked up on first need and reused; volatile makes a lookup done
   * on one thread visible to others.
   */
  @Volatile
  private var constructorRef: Constructor<KioskInfo>? = null

  public override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("KioskInfo").append(')') }


    override fun fromJson(reader: JsonReader): KioskInfo {
    var localId: Int? = null
    var localMachineId: String? = null
    var localMachineName: String? = null
    var localLocation: String? = null
    var localCampus: String? = null
    var localStatus: String? = null
    var localIsOnline: Boolean? = null
    // -1 has every bit set. Bit n stands for parameter n, and a set bit tells the defaults
    // constructor to use that parameter's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          localId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          localMachineId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          localMachineName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (4.inv())
        }
        3 -> {
          localLocation = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (8.inv())
        }
        4 -> {
          localCampus = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (16.inv())
        }
        5 -> {
          // An explicit JSON null still clears the bit, so "status": null yields null rather than
          // "ready".
          localStatus = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (32.inv())
        }
        6 -> {
          localIsOnline = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and (64.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffff80 is -1 with the seven low bits cleared, meaning every key was present. For
    // example, a body without "status" leaves bit 32 set, so mask0 is 0xffffffa0 and the else
    // branch gives status its default "ready".
    if (mask0 == 0xffffff80.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return KioskInfo(
          id = localId,
          machineId = localMachineId,
          machineName = localMachineName,
          location = localLocation,
          campus = localCampus,
          status = localStatus,
          isOnline = localIsOnline
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<KioskInfo> = this.constructorRef ?:
          KioskInfo::class.java.getDeclaredConstructor(Int::class.javaObjectType,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, Boolean::class.javaObjectType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The trailing null fills the marker parameter, and the mask tells the constructor which
      // arguments to replace with defaults.
      return localConstructor.newInstance(
          localId,
          localMachineId,
          localMachineName,
          localLocation,
          localCampus,
          localStatus,
          localIsOnline,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: KioskInfo?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    nullableIntAdapter.toJson(writer, value.id)
    writer.name("machine_id")
    nullableStringAdapter.toJson(writer, value.machineId)
    writer.name("machine_name")
    nullableStringAdapter.toJson(writer, value.machineName)
    writer.name("location")
    nullableStringAdapter.toJson(writer, value.location)
    writer.name("campus")
    nullableStringAdapter.toJson(writer, value.campus)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value.status)
    writer.name("is_online")
    nullableBooleanAdapter.toJson(writer, value.isOnline)
    writer.endObject()
  }
}
