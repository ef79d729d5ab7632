/*
 * Contract for turning any object into JSON text and for the text that stands for null.
 */
package com.miletro.android.purchasing.utils

interface JsonConverter {
  fun toJson(data: Any?): String
  fun nullJson(): String
}
