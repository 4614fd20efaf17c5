/*
 * Sends the app's JSON and multipart HTTP calls through the Volley request queue held by
 * ApplicationLoader and turns each server reply into a callback on a RequestListener. Each send
 * method checks connectivity, prefixes the relative path with the server_url string resource,
 * attaches the Authentication header, and queues the request after ApplicationLoader sets its
 * timeout. Replies flow into verifyResponse, which unwraps an optional "d" wrapper, reads a
 * ResponseStatus with the shared Gson instance, and routes to processError or processSuccess.
 * Those report back through an IListener that each send method adapts onto its RequestListener.
 * Network failures skip verifyResponse and go straight to onException with STATUS_FAIL, while the
 * Activity overload and the multipart method also drive the shared CustomDialog progress dialog
 * around the call.
 */
package com.app.bestride.api

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.util.Log
import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.app.bestride.ApplicationLoader
import com.app.bestride.CommonMethods
import com.app.bestride.R
import com.app.bestride.activity.AuthenticationActivity
import com.app.bestride.loginhelper.LoginHelper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.tech.fastmenu_waiter.api.RequestMultipart
import org.qualario.commonlibrary.customviews.CustomDialog
import org.qualario.commonlibrary.halper.ConnectivityHelper
import org.qualario.commonlibrary.utils.ActivityNav
import org.qualario.commonlibrary.utils.PrintLog
import org.qualario.commonlibrary.utils.Utility
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.HashMap

/**
 * The constructor is private, so instances come only from getInstance in the companion; the class
 * has no fields, so each call's context travels in its arguments and in the closures built for
 * that request.
 */
class RestClient   /**
 * default constructor
 */
private constructor() {
    // Shows the progress dialog when asked and none is already showing, but hides it only when
    // isFinalRequest is true, so requests flagged non-final leave the dialog open for a later
    // final one. mContext must be non-null, since it is dereferenced for the URL and, when
    // offline, for the internet dialog.
    fun post(
        mContext: Activity?,
        requestType: Int,
        url: String,
        params: JSONObject?,
        requestListener: RequestListener<Any>?,
        requestCode: RequestCode, isDialogRequired: Boolean,
        isFinalRequest: Boolean
    ) {
        var url = url
        // Offline calls never build a request; the else branch hands the listener to
        // CommonMethods.showInternetDialog after a 100 ms delay on the current thread's Handler.
        if (ConnectivityHelper.isConnectingToInternet()) {
            if (isDialogRequired && !CustomDialog.getInstance()
                    .isDialogShowing()
            ) CustomDialog.getInstance().showDialog(mContext)

            url = getAbsoluteUrl(mContext!!, url)

            if (params == null)
                PrintLog.appendLog("TAG: $url No requestParams")
            else {
                PrintLog.appendLog("TAG: " + url + " " + params)
                Log.e("RequestUrl", url)
            }
            Log.e("RequestParam", "" + params)
            // The body is params serialized as JSON; with params null the request is sent with no
            // body.
            val request: Request<*> = object : JsonObjectRequest(
                requestType, url, params,
                Response.Listener<JSONObject?> { response ->
                    Log.e("Response", response.toString())
                    // The reply object is turned back into a string so verifyResponse handles JSON
                    // and multipart replies through the same path.
                    verifyResponse(response.toString(), requestCode, object : IListener {
                        override fun onError(errorMessage: String?, status: Int) {
                            // Both the listener and errorMessage are asserted with !!, so neither
                            // may be null; the listener hears of the error before the dialog is
                            // hidden.
                            requestListener!!.onException(status, errorMessage!!, requestCode)
                            if (isDialogRequired && isFinalRequest) {
                                if (CustomDialog.getInstance()
                                        .isDialogShowing()
                                ) CustomDialog.getInstance().hide()
                            }

                            // A signed-out status also clears the login through LoginHelper and
                            // starts AuthenticationActivity from mContext, after onException has
                            // already run.
                            if (status == ResponseStatus.STATUS_SIGNED_OUT) {
                                LoginHelper.getInstance().logout()
                                ActivityNav.getInstance()!!
                                    .callNewActivity<AuthenticationActivity>(
                                        mContext,
                                        AuthenticationActivity::class.java
                                    )
                            }
                        }

                        override fun onProcessCompleted(
                            message: String?,
                            returnObject: Any?
                        ) {
                            // This hides the dialog whenever one is showing on a final request,
                            // even if this call did not ask for it. message and returnObject must
                            // both be non-null or !! throws.
                            requestListener?.onComplete(
                                requestCode,
                                returnObject!!,
                                message!!
                            )
                            if (CustomDialog.getInstance()
                                    .isDialogShowing() && isFinalRequest
                            ) CustomDialog.getInstance().hide()
                        }
                    })
                },
                Response.ErrorListener { e ->
                    e.printStackTrace()
                    // Network errors bypass verifyResponse, so the dialog is closed here under the
                    // same isDialogRequired and isFinalRequest rule as the error path above.
                    if (isDialogRequired && isFinalRequest) {
                        if (CustomDialog.getInstance()
                                .isDialogShowing()
                        ) CustomDialog.getInstance().hide()
                    }
                    // Volley errors such as timeouts may carry no message; a fixed text is passed
                    // instead, and the status is always STATUS_FAIL.
                    if (e.message == null)
                        requestListener!!.onException(
                            ResponseStatus.STATUS_FAIL,
                            "Something went wrong please try again",
                            requestCode
                        )
                    else
                        requestListener!!.onException(
                            ResponseStatus.STATUS_FAIL,
                            e.message!!,
                            requestCode
                        )
                }) {
                // Every JSON request sends a UTF-8 JSON Content-Type plus the Authentication
                // header carrying AUTH_KEY.
                @Throws(AuthFailureError::class)
                public override fun getHeaders(): Map<String?, String?> {
                    val headers: MutableMap<String?, String?> = HashMap()
                    headers["Content-Type"] = "application/json; charset=utf-8"
                    headers["Authentication"] = AUTH_KEY
                    return headers
                }
            }

            // The timeout is applied before queueing, and the request code's name is passed to
            // addToRequestQueue together with the request.
            ApplicationLoader.appInstance.setRequestTimeout(request)
            ApplicationLoader.appInstance
                .addToRequestQueue(requestCode.name, request)
        } else {
            Handler().postDelayed(
                { CommonMethods.showInternetDialog(mContext!!, requestCode, requestListener) },
                100
            )
        }
    }

    // Overload for callers without an Activity: it never touches the progress dialog, passes a
    // signed-out status to onException like any other error, and when offline returns without
    // calling the listener.
    fun post(
        mContext: Context?,
        requestType: Int,
        url: String,
        params: JSONObject?,
        requestListener: RequestListener<Any?>?,
        requestCode: RequestCode
    ) {
        var url = url
        if (ConnectivityHelper.isConnectingToInternet()) {
            url = getAbsoluteUrl(mContext!!, url)

            if (params == null)
                PrintLog.appendLog("TAG: $url No requestParams")
            else {
                PrintLog.appendLog("TAG: " + url + " " + params)
                Log.e("RequestUrl", url)
            }
            Log.e("RequestParam", "" + params)
            val request: Request<*> = object : JsonObjectRequest(
                requestType, url, params,
                Response.Listener<JSONObject?> { response ->
                    Log.e("Response", response.toString())
                    // Same reply path as the Activity overload, with the IListener callbacks
                    // forwarded to the RequestListener and no further action.
                    verifyResponse(response.toString(), requestCode, object : IListener {
                        override fun onError(errorMessage: String?, status: Int) {
                            requestListener!!.onException(
                                status,
                                errorMessage!!,
                                requestCode
                            )
                        }

                        override fun onProcessCompleted(
                            message: String?,
                            returnObject: Any?
                        ) {
                            requestListener?.onComplete(
                                requestCode,
                                returnObject!!,
                                message!!
                            )
                        }
                    })
                },
                Response.ErrorListener { e ->
                    e.printStackTrace()
                    if (e.message == null)
                        requestListener!!.onException(
                            ResponseStatus.STATUS_FAIL,
                            "Something went wrong please try again",
                            requestCode
                        )
                    else
                        requestListener!!.onException(
                            ResponseStatus.STATUS_FAIL,
                            e.message!!,
                            requestCode
                        )
                }) {
                @Throws(AuthFailureError::class)
                public override fun getHeaders(): Map<String?, String?> {
                    val headers: MutableMap<String?, String?> = HashMap()
                    headers["Content-Type"] = "application/json; charset=utf-8"
                    headers["Authentication"] = AUTH_KEY
                    return headers
                }
            }

            ApplicationLoader.appInstance.setRequestTimeout(request)
            ApplicationLoader.appInstance
                .addToRequestQueue(requestCode.name, request)
        }
    }

    // Sends a POST whose text parts come from params and whose optional JPEG goes under the field
    // name webField. The dialog is shown whenever isDialogRequired is true, without checking for
    // one already showing, and is hidden on every outcome. Offline, onConnectionError is called at
    // once instead of the delayed internet dialog.
    fun postMultiPart(
        mContext: Activity,
        url: String,
        requestListener: RequestListener<Any>?,
        requestCode: RequestCode,
        isDialogRequired: Boolean,
        params: HashMap<String, String>,
        image: Bitmap?,
        webField: String
    ) {
        var url = url
        if (ConnectivityHelper.isConnectingToInternet()) {
            if (isDialogRequired) CustomDialog.getInstance()
                .showDialog(mContext)

            url = getAbsoluteUrl(mContext, url)

            Log.e("RequestPath", url)
            val request: Request<NetworkResponse> = object : RequestMultipart(
                Request.Method.POST, url,
                Response.Listener<NetworkResponse?> { response ->
                    val body = String(response!!.data, charset("UTF-8"))
                    PrintLog.appendLog("Response:$body")

                    verifyResponse(body, requestCode, object : IListener {
                        override fun onError(errorMessage: String?, status: Int) {
                            requestListener!!.onException(status, errorMessage!!, requestCode)
                            if (isDialogRequired) CustomDialog.getInstance().hide()
                        }

                        override fun onProcessCompleted(
                            message: String?,
                            returnObject: Any?
                        ) {
                            requestListener?.onComplete( requestCode, returnObject!!, message!!)
                            if (isDialogRequired) CustomDialog.getInstance().hide()
                        }
                    })
                },
                Response.ErrorListener { e ->
                    e.printStackTrace()
                    if (isDialogRequired) CustomDialog.getInstance().hide()
                    if (e.message == null)
                        requestListener!!.onException(
                            ResponseStatus.STATUS_FAIL,
                            "Something went wrong please try again",
                            requestCode
                        )
                    else
                        requestListener!!.onException(
                            ResponseStatus.STATUS_FAIL,
                            e.message!!,
                            requestCode
                    )
                }
            ) {
                // The caller's map is returned as it is, so its entries become the text parts of
                // the body.
                override fun getParams(): MutableMap<String, String> {
                    Log.e("RequestParams", "" + params)
                    return params
                }

                // With image null the map stays empty and only text fields are sent; otherwise
                // Utility turns the bitmap into bytes, sent as profile.jpg with type image/jpeg.
                override fun getByteData(): Map<String?, DataPart> {
                    val params: MutableMap<String?, DataPart> = HashMap()
                    if (image != null)
                        params[webField] = DataPart(
                            "profile.jpg", Utility.getInstance().getFileDataFromDrawable(image),
                            "image/jpeg"
                        )
                    Log.e("BitmapParams", "" + params)
                    return params
                }

                @Throws(AuthFailureError::class)
                public override fun getHeaders(): Map<String?, String?> {
                    // Only Authentication is set here; no JSON Content-Type is added, unlike the
                    // JSON requests.
                    val headers: MutableMap<String?, String?> = HashMap()
                    headers["Authentication"] = AUTH_KEY
                    return headers
                }
            }

            ApplicationLoader.appInstance.setRequestTimeout(request)
            ApplicationLoader.appInstance
                .addToRequestQueue(requestCode.name, request)
        } else {
            // The listener is asserted non-null on this path.
            requestListener!!.onConnectionError(requestCode)
        }
    }

    /**
     * This method will provide entire URI
     *
     * @param relativeUrl
     * @return
     */
    private fun getAbsoluteUrl(mContext: Context, relativeUrl: String): String {
        // Plain concatenation with no separator: with a base ending in a slash and relativeUrl
        // users/list, the result is the base followed by users/list, while a leading slash on
        // relativeUrl would give two slashes.
        return mContext.resources.getString(R.string.server_url) + relativeUrl
    }

    // Bridge between verifyResponse and each request's RequestListener; the @Throws list on
    // onProcessCompleted declares those checked exceptions for Java callers.
    internal interface IListener {
        @Throws(IOException::class, ClassNotFoundException::class, JSONException::class)
        fun onProcessCompleted(message: String?, returnObject: Any?)
        fun onError(errorMessage: String?, status: Int)
    }

    /**
     * This method will verify the response from the server
     *
     * @param response
     * @param listener
     */
    internal fun verifyResponse(
        response: String?, requestCode: RequestCode?,
        listener: IListener?
    ) {
        // A null listener makes the method a no-op, so the reply is not even parsed.
        if (listener != null) {
            try {
                // A null or non-JSON body throws JSONException here. It is caught below and
                // reported through onError.
                var jTarget = JSONObject(response)
                // Some replies carry the payload as a string under "d"; for example
                // {"d":"{\"message\":\"ok\"}"} becomes {"message":"ok"} before the status is read,
                // otherwise the status fields would be looked up on the wrapper.
                if (jTarget.has("d")) {
                    jTarget = JSONObject(jTarget.getString("d"))
                }

                // Gson reads only the status fields into ResponseStatus; the whole jTarget text is
                // kept for processSuccess, which parses the payload type.
                val responseStatus =
                    gson.fromJson<ResponseStatus>(
                        JSONObject(
                            jTarget.toString()
                        ).toString(), ResponseStatus::class.java
                    )

                // Fail is checked before success, and if the status is neither, no callback is
                // made.
                if (responseStatus.isFail) {
                    processError(
                        responseStatus,
                        listener
                    )
                } else if (responseStatus.isSuccess) {
                    processSuccess(
                        jTarget.toString(),
                        responseStatus,
                        requestCode,
                        listener
                    )
                }
            } catch (e: JsonSyntaxException) {
                // Exceptions thrown from inside the listener callbacks are caught here too. A body
                // that does not parse is reported as a failure.
                e.printStackTrace()
                listener.onError("Something went wrong please try again", ResponseStatus.STATUS_FAIL)
            } catch (e: JSONException) {
                e.printStackTrace()
                listener.onError("Something went wrong please try again", ResponseStatus.STATUS_FAIL)
            } catch (e: ClassNotFoundException) {
                // ClassNotFoundException and IOException are only printed; the listener gets no
                // callback in those cases.
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        // Value sent in the Authentication header
        private const val AUTH_KEY = "YOUR_AUTH_KEY"

        private var _instance: RestClient? = null

        /**
         * Shared by verifyResponse and ResponseManager.parse; nulls are written and complex map
         * keys are supported when serializing, which does not change how replies are read.
         */
        var gson: Gson =
            GsonBuilder().enableComplexMapKeySerialization().serializeNulls().setPrettyPrinting()
                .create()

        /**
         * Creates the instance on the first call; every later call returns that same object.
         */
        fun getInstance(): RestClient
            {
                if (_instance == null) _instance =
                    RestClient()
                return _instance as RestClient
            }

        /**
         * This method will take a response for all the web services with success code, Parse response and return with listener(IListener)
         *
         * @param response
         * @param responseStatus
         * @param listener
         * @throws ClassNotFoundException
         * @throws IOException
         */
        @Throws(IOException::class, ClassNotFoundException::class, JSONException::class)
        private fun processSuccess(
            response: String, responseStatus: ResponseStatus, requestCode: RequestCode?,
            listener: IListener?
        ) {
            // The target type comes from requestCode.localClass, and requestCode must be non-null
            // since it is asserted with !!.
            if (listener != null) {
                var result: Any? = null
                val className = requestCode!!.localClass
                // A request whose localClass is named ResponseStatus, compared ignoring case,
                // skips payload parsing and reuses the status already read.
                if (className != null && className.simpleName.equals(
                        "ResponseStatus",
                        ignoreCase = true
                    )
                ) {
                    result = responseStatus
                } else {
                    // A payload that does not parse is reported through onError instead of passing
                    // on a null result.
                    try {
                        result = ResponseManager.parse(requestCode, response, gson)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        listener.onError("Something went wrong please try again", ResponseStatus.STATUS_FAIL)
                        return
                    }
                }

                // Any ResponseStatus result, whether picked above or returned by the parser, is
                // reported through onError with the server's message and status even though the
                // reply passed the success check; every other result, null included, goes to
                // onProcessCompleted.
                if (result is ResponseStatus)
                    listener.onError(
                        responseStatus.message,
                        responseStatus.status
                    )
                else
                    listener.onProcessCompleted(
                        responseStatus.message,
                        result
                    )
            }
        }

        /**
         * This method will take a response for all the web services with error code, Parse response and return with listener(IListener)
         *
         * @param responseStatus
         * @param listener
         */
        private fun processError(responseStatus: ResponseStatus, listener: IListener?) {
            // The server's message and status pass through unchanged, and each send method
            // forwards them to the RequestListener as onException.
            if (listener != null) {
                listener.onError(
                    responseStatus.message,
                    responseStatus.status
                )
            }
        }
    }
}
