/*
 * Callback that receives the attribution id, or null when none was read.
 */
package com.miletro.application

fun interface GetFBAttributionIdCompletionHandler {
    fun handle(id: String?)
}
