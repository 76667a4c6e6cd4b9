/*
 * Converts KioskClaimData to and from JSON with snake_case keys, and hands the nested machine and
 * print_job objects to Moshi's adapters for KioskInfo and PrintJob. fromJson clears one mask0 bit
 * for each known key it sees, so a key present with JSON null still counts as supplied and keeps
 * the null. When all five keys appear, it calls the primary constructor. Otherwise it uses the
 * cached synthetic constructor, so absent fields take their declared defaults, such as 60 for
 * expiresIn. toJson always writes all five keys.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KioskClaimDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<KioskClaimData>() {
  private val options: JsonReader.Options = JsonReader.Options.of("claim_id", "claim_token",
      "expires_in", "machine", "print_job")

  /**
   * This adapter is shared by claim_id and expires_in, and javaObjectType gives the boxed Integer
   * so null can be read and written.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "claimId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "claimToken")

  private val nullableKioskInfoAdapter: JsonAdapter<KioskInfo?> = moshi.adapter(KioskInfo::class.java,
      emptySet(), "machine")

  private val nullablePrintJobAdapter: JsonAdapter<PrintJob?> = moshi.adapter(PrintJob::class.java,
      emptySet(), "printJob")

  @Volatile
  private var constructorRef: Constructor<KioskClaimData>? = null

  override fun toString(): String = buildString(36) {
    append("GeneratedJsonAdapter(").append("KioskClaimData").append(')')
  }

  override fun fromJson(reader: JsonReader): KioskClaimData {
    var claimId: Int? = null
    var claimToken: String? = null
    // This starts as null but is passed through as-is only if its key was read. Otherwise its set
    // mask bit makes the constructor use the default of 60.
    var expiresIn: Int? = null
    var machine: KioskInfo? = null
    var printJob: PrintJob? = null
    // A cleared bit marks a defaulted parameter that was present in the JSON.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          claimId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          claimToken = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          expiresIn = nullableIntAdapter.fromJson(reader)
          // Bit 2 (value 4) stands for expiresIn, and clearing it keeps an explicit null instead
          // of the default 60.
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          machine = nullableKioskInfoAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          printJob = nullablePrintJobAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Clearing 1, 2, 4, 8 and 0x10 from -1 leaves -32, which happens only when all five keys were
    // read.
    if (mask0 == -32) {
      return KioskClaimData(
          claimId = claimId,
          claimToken = claimToken,
          expiresIn = expiresIn,
          machine = machine,
          printJob = printJob
          )
    } else {
      // For example, JSON with only claim_id gives mask0 = -2. The other four bits stay set, so
      // the synthetic constructor supplies defaults: expiresIn becomes 60 and the other fields
      // stay null.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<KioskClaimData> = this.constructorRef ?:
          KioskClaimData::class.java.getDeclaredConstructor(Int::class.javaObjectType,
          String::class.java, Int::class.javaObjectType, KioskInfo::class.java,
          PrintJob::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          claimId,
          claimToken,
          expiresIn,
          machine,
          printJob,
          mask0,
          null
          )
    }
  }

  override fun toJson(writer: JsonWriter, `value`: KioskClaimData?) {
    // A null value is refused here, so callers that need null output must wrap this adapter with
    // nullSafe().
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("claim_id")
    nullableIntAdapter.toJson(writer, `value`.claimId)
    writer.name("claim_token")
    nullableStringAdapter.toJson(writer, `value`.claimToken)
    writer.name("expires_in")
    nullableIntAdapter.toJson(writer, `value`.expiresIn)
    writer.name("machine")
    nullableKioskInfoAdapter.toJson(writer, `value`.machine)
    writer.name("print_job")
    nullablePrintJobAdapter.toJson(writer, `value`.printJob)
    writer.endObject()
  }
}
