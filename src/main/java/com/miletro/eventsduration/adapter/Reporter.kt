/*
 * Contract for a named sink that receives events with attribute maps.
 */
package com.miletro.eventsduration.adapter

interface Reporter {
    fun sendEvent(eventName: String, attributes: HashMap<String, Any>)
    fun getName(): String
}
