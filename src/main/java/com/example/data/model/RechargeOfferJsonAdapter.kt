/*
 * Reads a JSON object into a RechargeOffer and writes one back out. fromJson clears one bit of
 * mask0 for each of the ten known names it reads and rejects JSON null for every non-null
 * property. If all ten were seen, it calls the constructor directly; otherwise a cached reflective
 * constructor receives the mask, so absent fields fall back to the defaults declared in
 * RechargeOffer. One Long adapter serves id and the three paise fields, and one String adapter
 * serves title and tag.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RechargeOfferJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RechargeOffer>() {
  /**
   * The order of this list fixes the indexes that the when branches in fromJson test.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "title", "pay_paise", "bonus_paise",
      "total_credit_paise", "pay_amount", "bonus_amount", "total_credit", "tag", "is_popular")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "title")

  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "payAmountAlias")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "isPopular")

  /**
   * Set on the first read that lacks some field and reused after that; a race between first reads
   * only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<RechargeOffer>? = null

  /**
   * The capacity of 35 is the exact length of GeneratedJsonAdapter(RechargeOffer): 21 + 13 + 1
   * characters.
   */
  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("RechargeOffer").append(')') }

  override fun fromJson(reader: JsonReader): RechargeOffer {
    // The primitive-typed locals start at non-null placeholders because newInstance cannot unbox
    // null into a long or boolean parameter. When their bit stays set, the constructor ignores
    // these placeholders, so an absent id becomes the class default 1L, not 0L.
    var id: Long? = 0L
    var title: String? = null
    var payPaise: Long? = 0L
    var bonusPaise: Long? = 0L
    var totalCreditPaise: Long? = 0L
    var payAmountAlias: Double? = null
    var bonusAmountAlias: Double? = null
    var totalCreditAlias: Double? = null
    var tag: String? = null
    var isPopular: Boolean? = false
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // id
          id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // title
          title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // payPaise
          payPaise = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("payPaise",
              "pay_paise", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // bonusPaise
          bonusPaise = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bonusPaise",
              "bonus_paise", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          // totalCreditPaise
          totalCreditPaise = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalCreditPaise",
              "total_credit_paise", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          // payAmountAlias
          payAmountAlias = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          // bonusAmountAlias
          bonusAmountAlias = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          // totalCreditAlias
          totalCreditAlias = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          // tag
          tag = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tag", "tag", reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          // isPopular
          isPopular = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isPopular",
              "is_popular", reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and its value leaves the reader at the next name, so extra
          // fields from the server are ignored.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffc00 has bits 0 to 9 cleared, meaning all ten names were read, so each !! below meets
    // a value that passed its null check. A body with only id, title and pay_paise leaves mask0 at
    // 0xfffffff8 and takes the reflective path instead.
    if (mask0 == 0xfffffc00.toInt()) {
      return RechargeOffer(
        id = id!!,
        title = title!!,
        payPaise = payPaise!!,
        bonusPaise = bonusPaise!!,
        totalCreditPaise = totalCreditPaise!!,
        payAmountAlias = payAmountAlias,
        bonusAmountAlias = bonusAmountAlias,
        totalCreditAlias = totalCreditAlias,
        tag = tag!!,
        isPopular = isPopular!!
      )
    }
    // These types must match the class's default-argument constructor exactly: primitives for the
    // non-null Long and Boolean, boxed Double for the nullable aliases, then the Int mask and the
    // marker.
    val localConstructor: Constructor<RechargeOffer> = this.constructorRef ?:
        RechargeOffer::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
        String::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
        Long::class.javaPrimitiveType, Double::class.javaObjectType, Double::class.javaObjectType,
        Double::class.javaObjectType, String::class.java, Boolean::class.javaPrimitiveType,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
      this.constructorRef = it
    }
    return localConstructor.newInstance(
      id,
      title,
      payPaise,
      bonusPaise,
      totalCreditPaise,
      payAmountAlias,
      bonusAmountAlias,
      totalCreditAlias,
      tag,
      isPopular,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: RechargeOffer?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Only the stored fields are written, including null aliases and zero paise counts; the
    // derived payAmount, bonusAmount and totalCredit getters are never written.
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("title")
    stringAdapter.toJson(writer, value_.title)
    writer.name("pay_paise")
    longAdapter.toJson(writer, value_.payPaise)
    writer.name("bonus_paise")
    longAdapter.toJson(writer, value_.bonusPaise)
    writer.name("total_credit_paise")
    longAdapter.toJson(writer, value_.totalCreditPaise)
    writer.name("pay_amount")
    nullableDoubleAdapter.toJson(writer, value_.payAmountAlias)
    writer.name("bonus_amount")
    nullableDoubleAdapter.toJson(writer, value_.bonusAmountAlias)
    writer.name("total_credit")
    nullableDoubleAdapter.toJson(writer, value_.totalCreditAlias)
    writer.name("tag")
    stringAdapter.toJson(writer, value_.tag)
    writer.name("is_popular")
    booleanAdapter.toJson(writer, value_.isPopular)
    writer.endObject()
  }
}
