/*
 * Takes a JSON request body and logs one Kotlin constant line per key, with nested objects and
 * arrays of objects walked recursively, then shows a toast. All output goes into the shared
 * strBuilder, which is reset at the start of each printWebFields call.
 */
package org.qualario.commonlibrary.halper

import android.app.Activity
import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CreateWebFieldsHelper {


    companion object {

        var strBuilder: StringBuilder = StringBuilder("")


        @Throws(JSONException::class)
        fun printWebFields(strRequestParam: String, context: Activity) {
            // Reset, because strBuilder lives in the companion object and keeps text from earlier
            // calls.
            strBuilder.setLength(0)

            //remove tab and new line space
            val stringRequestParam = strRequestParam.replace("[\n\t]".toRegex(), "")

            val jsonObject: JSONObject = JSONObject(stringRequestParam)

            val keys: Iterator<String> = jsonObject.keys()
            while (keys.hasNext()) {
                val key: String = keys.next()
                // A JSONException inside one top-level key's subtree is logged, and the loop moves
                // to the next key. Lines already appended for that key stay in the output.
                try {
                    getJSONObjectData(jsonObject, key)
                } catch (e: JSONException) {
                    Log.e("JsonKeyException", e.toString() + "")
                }
            }

            Log.e("WebFields", strBuilder.toString())
            ToastHelper.showMessage(context, "Your web fields are created in logcat")
        }

        @Throws(JSONException::class)
        private fun getJSONObjectData(jsonObject: JSONObject, key: String) {
            // Example: key "first_name" produces the line val FIRST_NAME="first_name". The same
            // key in different nested objects produces duplicate lines.
            val normalKey: String = key.toUpperCase()
            val webObject = "val $normalKey=" + "\"$key\""
            strBuilder.append(webObject)
            strBuilder.append("\n")

            // Only objects and arrays are descended into, and scalar values add just the key's own
            // line.
            if (jsonObject.get(key) is JSONObject) {
                val child: JSONObject = jsonObject.get(key) as JSONObject
                val keys: Iterator<String> = child.keys()
                while (keys.hasNext()) {
                    val key: String = keys.next()
                    getJSONObjectData(child, key)
                }
            } else if (jsonObject.get(key) is JSONArray) {
                val arrayObject: JSONArray = jsonObject.get(key) as JSONArray
                for (i in 0 until arrayObject.length()) {
                    // An element that is not an object, as in ["a"], makes this throw, which skips
                    // the rest of that top-level key.
                    val item: JSONObject = arrayObject.getJSONObject(i)

                    val keys: Iterator<String> = item.keys()

                    while (keys.hasNext()) {
                        val key: String = keys.next()
                        getJSONObjectData(item, key)
                    }
                }
            }
        }
    }

}
