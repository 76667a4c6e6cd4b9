/*
 * Reads and writes WalletOffersData under the keys offers and data, both lists of RechargeOffer
 * handled by one shared list adapter. fromJson records which keys appeared in a bit mask and
 * builds the object directly when both did, otherwise through a cached reflective defaults
 * constructor.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class WalletOffersDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WalletOffersData>() {

  private val options: JsonReader.Options = JsonReader.Options.of("offers", "data")

  private val nullableListOfRechargeOfferAdapter: JsonAdapter<List<RechargeOffer>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, RechargeOffer::class.java),
      emptySet(), "offers")

  public override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("WalletOffersData").append(')')
  }

  public override fun fromJson(reader: JsonReader): WalletOffersData {
    var offers: List<RechargeOffer>? = null
    var nestedOffers: List<RechargeOffer>? = null
    // Only bits 0 and 1 are used, for offers and data; every other bit stays set.
    var constructorMask = 0b1_11111_11111_11111
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
          continue
        }
        0 -> {
          offers = nullableListOfRechargeOfferAdapter.fromJson(reader)
          // An explicit null still clears the bit, so it is kept as null rather than replaced by
          // the default, and getItemList then falls through to the other list.
          constructorMask = constructorMask and 0b1_11111_11111_11110
          continue
        }
        1 -> {
          nestedOffers = nullableListOfRechargeOfferAdapter.fromJson(reader)
          constructorMask = constructorMask and 0b1_11111_11111_11101
          continue
        }
      }
    }
    reader.endObject()
    // Both keys present. Example: a body with only data clears bit 1 alone, giving
    // 0b1_11111_11111_11101, so the reflective branch runs and offers takes its declared default.
    if (constructorMask == 0b1_11111_11111_11100) {
      return WalletOffersData(
        offers = offers,
        nestedOffers = nestedOffers,
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      var localConstructor = constructorRef
      if (localConstructor == null) {
        // Synthetic constructor taking both lists, the int mask and a DefaultConstructorMarker;
        // constructorRef is declared below but initialised with the instance, so its position does
        // not matter.
        localConstructor = WalletOffersData::class.java.getDeclaredConstructor(
            List::class.java,
            List::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
          )
        this.constructorRef = localConstructor
      }
      return localConstructor.newInstance(
        offers,
        nestedOffers,
        constructorMask,
        null,
      )
    }
  }
  @Volatile
  private var constructorRef: Constructor<WalletOffersData>? = null

  public override fun toJson(writer: JsonWriter, value_: WalletOffersData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("offers")
    nullableListOfRechargeOfferAdapter.toJson(writer, value_.offers)
    writer.name("data")
    nullableListOfRechargeOfferAdapter.toJson(writer, value_.nestedOffers)
    writer.endObject()
  }
}
