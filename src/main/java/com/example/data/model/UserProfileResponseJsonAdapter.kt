/*
 * Reads a JSON object into UserProfileResponse and writes one back, sharing one String, one
 * Boolean and one User adapter across the nine optional fields. fromJson records which keys
 * appeared in a bitmask. When all nine are present it calls the primary constructor; otherwise it
 * calls a reflected constructor that fills in defaults from that mask, caching the lookup in
 * constructorRef. toJson writes every field under its JSON key in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class UserProfileResponseJsonAdapter(moshi: Moshi) : JsonAdapter<UserProfileResponse>() {
  /**
   * Key order here fixes the indices selectName returns, which match the when branches and the
   * mask bit each branch clears (index i clears bit 1 shl i).
   */
  private val options: JsonReader.Options = JsonReader.Options.of("status", "success", "ok",
      "message", "error", "csrf_token", "csrf", "user", "data")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "status")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "success")

  private val nullableUserAdapter: JsonAdapter<User?> = moshi.adapter(User::class.java,
      emptySet(), "user")

  @Volatile
  private var constructorRef: Constructor<UserProfileResponse>? = null

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("UserProfileResponse").append(')') }

  override fun fromJson(reader: JsonReader): UserProfileResponse {
    var status: String? = null
    var success: Boolean? = null
    var ok: Boolean? = null
    var message: String? = null
    var error: String? = null
    var csrfToken: String? = null
    var csrfAlias: String? = null
    var user: User? = null
    var data: User? = null
    // Starts with all bits set, and a set bit means the field was absent and should take its
    // default; e.g. an object with only "status" and "user" ends as -1 with 0x1 and 0x80 cleared,
    // i.e. 0xFFFFFF7E.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          success = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          ok = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          csrfToken = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          csrfAlias = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          user = nullableUserAdapter.fromJson(reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          data = nullableUserAdapter.fromJson(reader)
          mask0 = mask0 and 0x100.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xFFFFFE00 is -1 with the low nine bits cleared, so this path runs only when every key
    // appeared, even if some values were null.
    return if (mask0 == 0xfffffe00.toInt()) {
      UserProfileResponse(
          status = status,
          success = success,
          ok = ok,
          message = message,
          error = error,
          csrfToken = csrfToken,
          csrfAlias = csrfAlias,
          user = user,
          data = data
      )
    } else {
      // Resolves the constructor taking the nine fields, an Int mask and the default-constructor
      // marker, which applies the declared default for each set mask bit; @Volatile makes the
      // cached result visible across threads.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<UserProfileResponse> = this.constructorRef ?:
          UserProfileResponse::class.java.getDeclaredConstructor(String::class.java,
          Boolean::class.javaObjectType, Boolean::class.javaObjectType, String::class.java,
          String::class.java, String::class.java, String::class.java, User::class.java,
          User::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      localConstructor.newInstance(
          status,
          success,
          ok,
          message,
          error,
          csrfToken,
          csrfAlias,
          user,
          data,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: UserProfileResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Keys are written even for null fields; JsonWriter drops null pairs unless its serializeNulls
    // setting is on.
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("success")
    nullableBooleanAdapter.toJson(writer, value_.success)
    writer.name("ok")
    nullableBooleanAdapter.toJson(writer, value_.ok)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.name("csrf_token")
    nullableStringAdapter.toJson(writer, value_.csrfToken)
    writer.name("csrf")
    nullableStringAdapter.toJson(writer, value_.csrfAlias)
    writer.name("user")
    nullableUserAdapter.toJson(writer, value_.user)
    writer.name("data")
    nullableUserAdapter.toJson(writer, value_.data)
    writer.endObject()
  }
}
