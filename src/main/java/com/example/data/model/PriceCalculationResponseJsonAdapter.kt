/*
 * Converts PriceCalculationResponse to and from a JSON object keyed by eleven snake_case names.
 * While reading, fromJson clears one bit of a mask for each key it sees. When every key appeared,
 * it calls the primary constructor directly. Otherwise it calls Kotlin's synthetic
 * default-argument constructor through cached reflection, so that missing properties take their
 * declared defaults. toJson writes all eleven names in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
public class PriceCalculationResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PriceCalculationResponse>() {
  /**
   * selectName returns a key's position in this list, and the when branches in fromJson depend on
   * that position, so reordering these names breaks the mapping.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("job_token", "pages",
      "page_count", "price_per_page", "subtotal", "tax", "total_amount", "amount",
      "formatted_amount", "status", "wallet_eligible")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "jobToken")

  /**
   * One nullable Int adapter serves both pages and page_count, just as the string adapter serves
   * job_token, formatted_amount and status.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "pages")

  /**
   * The primitive double adapter carries no null handling of its own; the price_per_page, subtotal
   * and tax branches turn a null result into an error.
   */
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
      emptySet(), "pricePerPage")

  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "totalAmountAlias")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "walletEligible")

  /**
   * The reflective constructor is looked up once and then reused. If two threads both find it
   * null, each looks it up and stores an equivalent constructor.
   */
  @Volatile
  private var constructorRef: Constructor<PriceCalculationResponse>? = null

  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("PriceCalculationResponse")
      append(')')
  }

  override fun fromJson(reader: JsonReader): PriceCalculationResponse {
    var jobToken: String? = null
    var pages: Int? = null
    var pageCount: Int? = null
    var pricePerPage: Double? = 0.0
    var subtotal: Double? = 0.0
    var tax: Double? = 0.0
    var totalAmountAlias: Double? = null
    var amount: Double? = null
    var formattedAmount: String? = null
    var status: String? = null
    var walletEligible: Boolean? = null
    // All bits start set; key index i clears bit i, so reading tax (index 5) ANDs with 0xffffffdf.
    // A repeated key overwrites the earlier value and clears the same bit again.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          jobToken = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          pages = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          pageCount = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // Util.unexpectedNull builds an exception that names both the property and its JSON key
          // when the value is null.
          pricePerPage = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pricePerPage",
              "price_per_page", reader)

          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          subtotal = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subtotal",
              "subtotal", reader)

          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          tax = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tax", "tax", reader)

          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          totalAmountAlias = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          amount = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          formattedAmount = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          walletEligible = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        -1 -> {
          // Unknown keys are skipped together with their values, so extra fields in the response
          // are ignored.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This value has exactly the low eleven bits cleared, which means every key was read. If
    // status (bit 9) is missing, the mask is 0xfffffa00 and reading takes the reflective path
    // instead.
    if (mask0 == 0xfffff800.toInt()) {
      return PriceCalculationResponse(
        jobToken,
        pages,
        pageCount,
        pricePerPage!!,
        subtotal!!,
        tax!!,
        totalAmountAlias,
        amount,
        formattedAmount,
        status,
        walletEligible,
      )
    }

    @Suppress("UNCHECKED_CAST")
    var localConstructor = constructorRef
    if (localConstructor == null) {
      // The signature is the eleven property types followed by an Int bit mask and the
      // default-constructor marker, the form Kotlin generates for a class whose constructor has
      // default arguments.
      localConstructor = PriceCalculationResponse::class.java.getDeclaredConstructor(String::class.java,
          Int::class.javaObjectType, Int::class.javaObjectType, Double::class.javaPrimitiveType,
          Double::class.javaPrimitiveType, Double::class.javaPrimitiveType,
          Double::class.javaObjectType, Double::class.javaObjectType, String::class.java,
          String::class.java, Boolean::class.javaObjectType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER
      )
      this.constructorRef = localConstructor
    }
    // Each parameter whose mask bit is still set is replaced by its declared default, so a missing
    // price_per_page becomes 0.0. The trailing null fills the marker parameter.
    return localConstructor.newInstance(
      jobToken,
      pages,
      pageCount,
      pricePerPage,
      subtotal,
      tax,
      totalAmountAlias,
      amount,
      formattedAmount,
      status,
      walletEligible,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: PriceCalculationResponse?) {
    // The adapter does not accept a null object; a nullable result must go through nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("job_token")
    nullableStringAdapter.toJson(writer, value_.jobToken)
    writer.name("pages")
    nullableIntAdapter.toJson(writer, value_.pages)
    writer.name("page_count")
    nullableIntAdapter.toJson(writer, value_.pageCount)
    writer.name("price_per_page")
    doubleAdapter.toJson(writer, value_.pricePerPage)
    writer.name("subtotal")
    doubleAdapter.toJson(writer, value_.subtotal)
    writer.name("tax")
    doubleAdapter.toJson(writer, value_.tax)
    writer.name("total_amount")
    nullableDoubleAdapter.toJson(writer, value_.totalAmountAlias)
    writer.name("amount")
    nullableDoubleAdapter.toJson(writer, value_.amount)
    writer.name("formatted_amount")
    nullableStringAdapter.toJson(writer, value_.formattedAmount)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("wallet_eligible")
    nullableBooleanAdapter.toJson(writer, value_.walletEligible)
    writer.endObject()
  }
}
