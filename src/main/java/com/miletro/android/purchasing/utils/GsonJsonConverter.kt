/*
 * Serializes objects to JSON with a default Gson through New Relic's instrumentation wrapper. A
 * null input, or a null serialization result, yields "{}".
 */
package com.miletro.android.purchasing.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.newrelic.agent.android.instrumentation.GsonInstrumentation

class GsonJsonConverter : JsonConverter {

  private val gson: Gson = GsonBuilder().create()

  override fun toJson(data: Any?): String =
    if(data != null) GsonInstrumentation.toJson(gson, data) ?: EMPTY_JSON else EMPTY_JSON

  override fun nullJson(): String = EMPTY_JSON

  companion object {
    /**
     * Also returned by nullJson, so null data and an explicit null report give the same text.
     */
    const val EMPTY_JSON = "{}"
  }
}
