/*
 * Callback for a request's outcome: a parsed reply with its message, a server error with a status
 * code, or no connection.
 */
package com.app.bestride.api

import org.json.JSONException

interface RequestListener<T> {


    @Throws(JSONException::class)
    fun onComplete(requestCode: RequestCode, returnObject: Any, message: String)

    fun onException(statusCode: Int, error: String, requestCode: RequestCode)

    fun onConnectionError(requestCode: RequestCode)



}
