/*
 * Abstraction over New Relic event recording and start checks, allowing substitution.
 */
package com.miletro.newrelic.madcorediagnostics.supportpackage

interface NewRelicAgent {
    fun recordCustomEvent(eventName: String, attributes: Map<String, Any>?): Boolean
    fun isStarted()          : Boolean
}
