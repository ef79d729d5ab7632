/*
 * Turns an object's toJSON result into a success or error JSON string pair, and leaves the other
 * side as "{}".
 */
package com.miletro.amazon.json

import java.lang.reflect.InvocationTargetException
import org.json.JSONObject

data class JsonResponse(
    val success : String, //JSON string
    val error : String //JSON string
) {
    companion object {
        fun <T> create(type: Class<T>, response: T, isSuccess: Boolean): JsonResponse {
            var success = ErrorJsonFactory.emptyJson()
            var error = ErrorJsonFactory.emptyJson()
            try{
                // This is resolved by reflection, so T needs a public no-argument toJSON that
                // returns a JSONObject; otherwise the Throwable branch fills error.
                val method = type.getMethod("toJSON")
                val json = (method.invoke(response) as JSONObject).toString()
                when(isSuccess){
                    true -> success = json
                    false -> error = json
                }
            } catch(e: InvocationTargetException){
                error = ErrorJsonFactory.jsonExceptionError(e.cause?.message)
                e.printStackTrace()
            }catch (t:Throwable){
                error = ErrorJsonFactory.jsonExceptionError(t.message)
                t.printStackTrace()
            }
            return JsonResponse(success, error)
        }
    }
}
