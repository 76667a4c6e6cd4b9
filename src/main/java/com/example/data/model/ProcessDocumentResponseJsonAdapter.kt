/*
 * Reads a JSON object into a ProcessDocumentResponse and writes one back out. fromJson accepts the
 * six known names in any order, stores each value and clears one bit of mask0 per field it sees.
 * If every field was seen, it calls the constructor directly; otherwise it uses a cached
 * reflective constructor that also takes the mask, so fields never seen get the class's own
 * defaults. toJson always writes all six names in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ProcessDocumentResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ProcessDocumentResponse>() {
  /**
   * The position of each name in this list is the number selectName returns, so the when branches
   * in fromJson must follow this order; a name not in the list gives -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("status", "success", "ok", "message", "error", "data")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "status")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "success")

  private val nullableProcessDocumentDataAdapter: JsonAdapter<ProcessDocumentData?> =
      moshi.adapter(ProcessDocumentData::class.java, emptySet(), "data")

  /**
   * Looked up on the first read that misses a field, then reused; concurrent first reads may each
   * look it up, and the last write is the one kept.
   */
  @Volatile
  private var constructorRef: Constructor<ProcessDocumentResponse>? = null

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("ProcessDocumentResponse").append(')') }

  override fun fromJson(reader: JsonReader): ProcessDocumentResponse {
    var status: String? = null
    var success: Boolean? = null
    var ok: Boolean? = null
    var message: String? = null
    var error: String? = null
    var data: ProcessDocumentData? = null
    // All bits start set, and bits 0 to 5 are cleared as status through data are read, so an
    // explicit JSON null still counts as present and replaces any default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // status
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // success
          success = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // ok
          ok = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // message
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          // error
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          // data
          data = nullableProcessDocumentDataAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Only when all six low bits are cleared, giving 0xffffffc0, was every field present; for
    // example, a body with just status and data leaves mask0 at 0xffffffde and falls through to
    // the reflective path.
    if (mask0 == 0xffffffc0.toInt()) {
      return ProcessDocumentResponse(
        status = status,
        success = success,
        ok = ok,
        message = message,
        error = error,
        data = data
      )
    }
    val localConstructor: Constructor<ProcessDocumentResponse> = this.constructorRef ?:
        ProcessDocumentResponse::class.java.getDeclaredConstructor(String::class.java,
        Boolean::class.javaObjectType, Boolean::class.javaObjectType, String::class.java,
        String::class.java, ProcessDocumentData::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
      this.constructorRef = it
    }
    // Parameters whose mask bit is still set ignore the value passed here and take their declared
    // default, so the null locals of absent fields do no harm.
    return localConstructor.newInstance(
      status,
      success,
      ok,
      message,
      error,
      data,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: ProcessDocumentResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    // Null fields still go through the adapters, and the writer's serializeNulls setting decides
    // whether such a name appears in the output.
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("success")
    nullableBooleanAdapter.toJson(writer, value_.success)
    writer.name("ok")
    nullableBooleanAdapter.toJson(writer, value_.ok)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.name("data")
    nullableProcessDocumentDataAdapter.toJson(writer, value_.data)
    writer.endObject()
  }
}
