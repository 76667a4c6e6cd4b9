/*
 * Converts PriceCalculationRequest to and from a JSON object with five snake_case keys. fromJson
 * reads each value with a shared String or Int adapter and clears a mask bit for every defaulted
 * property it finds. After the loop, the mask chooses between the plain constructor and a cached
 * reflective constructor that applies defaults for absent keys. toJson writes all five properties
 * in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PriceCalculationRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PriceCalculationRequest>() {
  /**
   * The index of each key here is the value selectName returns, so it must stay aligned with the
   * when branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("job_token", "paper", "mode", "sides", "copies")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "jobToken")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "copies")

  @Volatile
  private var constructorRef: Constructor<PriceCalculationRequest>? = null

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("PriceCalculationRequest").append(')')
  }

  @Suppress("UNCHECKED_CAST")
  override fun fromJson(reader: JsonReader): PriceCalculationRequest {
      var jobToken: String? = null
      var paper: String? = null
      var mode: String? = null
      var sides: String? = null
      // Only a placeholder: if copies is never read, its bit stays set and the constructor ignores
      // this value.
      var copies: Int? = 0
      // Bit i stands for constructor parameter i; bit 0, for jobToken, is never cleared because
      // jobToken has no default and is checked separately.
      var mask0 = -1
      reader.beginObject()
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
              0 -> {
                  // A JSON null throws for every key, including the defaulted ones; only an absent
                  // key falls back to a default.
                  jobToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("jobToken",
                      "job_token", reader)
              }
              1 -> {
                  paper = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("paper",
                      "paper", reader)
                  mask0 = mask0 and (1 shl 1).inv()
              }
              2 -> {
                  mode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mode", "mode",
                      reader)
                  mask0 = mask0 and (1 shl 2).inv()
              }
              3 -> {
                  sides = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sides",
                      "sides", reader)
                  mask0 = mask0 and (1 shl 3).inv()
              }
              4 -> {
                  copies = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("copies",
                      "copies", reader)
                  mask0 = mask0 and (1 shl 4).inv()
              }
              -1 -> {
                  // Unknown name, skip it.
                  reader.skipName()
                  reader.skipValue()
              }
          }
      }
      reader.endObject()
      // 0xffffffe1 is -1 with bits 1 to 4 cleared, so every defaulted key was read and the !!
      // assertions cannot fail. Example: {"job_token":"t","copies":2} leaves mask 0xffffffef, so
      // paper, mode and sides become A4, bw and single.
      return if (mask0 == 0xffffffe1.toInt()) {
          PriceCalculationRequest(
              jobToken = jobToken ?: throw Util.missingProperty("jobToken", "job_token", reader),
              paper = paper!!,
              mode = mode!!,
              sides = sides!!,
              copies = copies!!
          )
      } else {
          // The default-argument constructor takes the five values, then the mask int and the
          // marker.
          val localConstructor: Constructor<PriceCalculationRequest> = this.constructorRef ?:
              PriceCalculationRequest::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, String::class.java, String::class.java,
              Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
          localConstructor.newInstance(
              jobToken ?: throw Util.missingProperty("jobToken", "job_token", reader),
              paper,
              mode,
              sides,
              copies,
              mask0,
              null
          )
      }
  }

  override fun toJson(writer: JsonWriter, value: PriceCalculationRequest?) {
      // Null objects are rejected; callers that need null output must wrap this adapter with
      // nullSafe().
      if (value == null) {
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("job_token")
      stringAdapter.toJson(writer, value.jobToken)
      writer.name("paper")
      stringAdapter.toJson(writer, value.paper)
      writer.name("mode")
      stringAdapter.toJson(writer, value.mode)
      writer.name("sides")
      stringAdapter.toJson(writer, value.sides)
      writer.name("copies")
      intAdapter.toJson(writer, value.copies)
      writer.endObject()
  }
}
