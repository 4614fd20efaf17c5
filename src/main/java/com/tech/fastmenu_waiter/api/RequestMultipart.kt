package com.tech.fastmenu_waiter.api

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

import java.io.ByteArrayOutputStream

/**
 * Volley POST with a multipart/form-data body: every getParams() entry becomes a text part and
 * every getByteData() entry a file part with its file name and content type.
 */
open class RequestMultipart(
    method: Int, url: String,
    private val listener: Response.Listener<NetworkResponse?>,
    errorListener: Response.ErrorListener
) : Request<NetworkResponse>(method, url, errorListener) {

    class DataPart(val fileName: String, val content: ByteArray, val type: String)

    private val boundary = "volley-" + System.currentTimeMillis()

    protected open fun getByteData(): Map<String?, DataPart>? {
        return null
    }

    override fun getBodyContentType(): String {
        return "multipart/form-data;boundary=$boundary"
    }

    override fun getBody(): ByteArray {
        val bos = ByteArrayOutputStream()
        getParams()?.forEach { (name, value) ->
            if (name != null) writePart(bos, "name=\"$name\"", null, (value ?: "").toByteArray(Charsets.UTF_8))
        }
        getByteData()?.forEach { (name, part) ->
            if (name != null) writePart(bos, "name=\"$name\"; filename=\"${part.fileName}\"", part.type, part.content)
        }
        bos.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        return bos.toByteArray()
    }

    private fun writePart(bos: ByteArrayOutputStream, disposition: String, type: String?, data: ByteArray) {
        val head = StringBuilder("--$boundary\r\nContent-Disposition: form-data; $disposition\r\n")
        if (type != null) head.append("Content-Type: $type\r\n")
        head.append("\r\n")
        bos.write(head.toString().toByteArray(Charsets.UTF_8))
        bos.write(data)
        bos.write("\r\n".toByteArray(Charsets.UTF_8))
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: NetworkResponse) {
        listener.onResponse(response)
    }
}
