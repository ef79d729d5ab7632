/*
 * Implements the agent contract by handing each call straight to the New Relic Android SDK's
 * static NewRelic methods, adding no logic of its own.
 */
package com.miletro.newrelic.madcorediagnostics.supportpackage

import com.newrelic.agent.android.NewRelic

class NewRelicAndroidAgent : NewRelicAgent {

    override fun recordCustomEvent(eventName: String, attributes: Map<String, Any>?): Boolean {
        return NewRelic.recordCustomEvent(eventName, attributes)
    }
    override fun isStarted(): Boolean {
        return NewRelic.isStarted()
    }
}
