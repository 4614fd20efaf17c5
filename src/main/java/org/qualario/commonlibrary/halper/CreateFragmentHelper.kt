/*
 * Builds the Kotlin source of a Fragment class as text and writes it to Logcat, then shows a
 * toast. printFragment saves the four names in fields, clears sb and calls processFlow.
 * processFlow calls each template method in a fixed order, and each method appends lines that use
 * those fields. The output reads in the order the methods run. Each opened brace is matched by a
 * later close() call, and the final one ends the class body that createClassName opened.
 */
package org.qualario.commonlibrary.halper

import android.app.Activity
import android.util.Log

class CreateFragmentHelper {

    /**
     * Holds the generated source. printFragment clears it on each call because the shared instance
     * keeps the same builder between calls.
     */
    var sb: StringBuilder = StringBuilder("")
    /**
     * printFragment logs this builder, but no method shown here appends to it.
     */
    var sbCall: StringBuilder = StringBuilder("")
    /**
     * These four fields start as placeholder text and are replaced by printFragment before every
     * generation. The template methods read them through string interpolation.
     */
    private var fragmentName: String = "FragmentName"
    private var layoutName: String = "layoutName"
    private var urlName: String = "UrlName"
    private var requestCodeName: String = "RequestCodeName"

    companion object {
        private var instance: CreateFragmentHelper?=null
        /**
         * Creates the helper lazily on the first call and returns that same object afterwards, so
         * every caller shares sb and the name fields.
         */
        fun getInstance(): CreateFragmentHelper {
            if (instance==null){
                instance=CreateFragmentHelper()
            }
            return instance!!
        }
    }

    /**
     * Fills the name fields first, because processFlow and its template methods read them instead
     * of taking parameters.
     */
    fun printFragment(context:Activity,
        fragmentName: String,
        layoutName: String,
        urlName: String, requestCodeName: String
    ) {
        this.fragmentName = fragmentName
        this.layoutName = layoutName
        this.urlName = urlName
        this.requestCodeName = requestCodeName
        // Without this reset, a second call would append a new class after the text from the
        // previous one.
        sb.setLength(0)
        processFlow()
        Log.e("Fragment", sbCall.toString())
        ToastHelper.showMessage(context, "Fragment created in Logcat")
    }

    /**
     * The call order decides the order of the output: imports, then the class header and field,
     * then the methods. The trailing close() closes the class.
     */
    private fun processFlow() {
        createImports()
        createClassName()
        declareGlobalVariable()
        createOnAttach()
        createOnCreateView()
        createApiCall()
        createOnComplete()
        createOnException()
        createOnConnectionError()
        close()
        Log.e("Fragment", sb.toString())
    }


    /**
     * Every import is followed by appendln, so each one lands on its own line.
     */
    private fun createImports() {
        sb.append("import android.content.Context")
        sb.appendln()
        sb.append("import android.os.Bundle")
        sb.appendln()
        sb.append("import android.support.v4.app.Fragment")
        sb.appendln()
        sb.append("import android.view.LayoutInflater")
        sb.appendln()
        sb.append("import android.view.View")
        sb.appendln()
        sb.append("import android.view.ViewGroup")
        sb.appendln()
        sb.append("import com.android.volley.Request")
        sb.appendln()
        sb.append("import com.ges.agslibrarysample.R")
        sb.appendln()
        sb.append("import com.app.bestride.api.ApiList")
        sb.appendln()
        sb.append("import com.app.bestride.api.RequestCode")
        sb.appendln()
        sb.append("import com.app.bestride.api.RequestListener")
        sb.appendln()
        sb.append("import com.app.bestride.api.RestClient")
        sb.appendln()
        sb.append("import org.qualario.commonlibrary.halper.ToastHelper")
        sb.appendln()
        sb.append("import org.json.JSONObject")
        sb.appendln()
    }

    private fun createClassName() {
        sb.append("class $fragmentName :Fragment(), RequestListener<Any?> {")
        sb.appendln()
    }

    private fun declareGlobalVariable() {
        sb.append("private var mContext: Context? = null")
        sb.appendln()
    }

    /**
     * The generated lines have no indentation, and close() ends the method body.
     */
    private fun createOnAttach() {
        sb.append("override fun onAttach(context: Context?) {")
        sb.appendln()
        sb.append("super.onAttach(context)")
        sb.appendln()
        sb.append("mContext = context!!")
        sb.appendln()
        close()
    }

    private fun createOnCreateView() {
        sb.append("override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {")
        sb.appendln()
        sb.append(" val view =  inflater.inflate(R.layout.$layoutName, container, false)")
        sb.appendln()
        sb.append("return view")
        sb.appendln()
        close()
    }

    private fun createApiCall() {
        sb.append("fun callApi() {")
        sb.appendln()
        sb.append("val jsonObject = JSONObject()")
        sb.appendln()
        sb.append("RestClient.getInstance().post(activity, Request.Method.POST, ApiList.APIs.$urlName.url, jsonObject, this, RequestCode.$requestCodeName, true, true)")
        sb.appendln()
        close()
    }

    /**
     * Brace trace: the method, the when and the matching branch are opened, and the first close()
     * ends the branch. The else branch is then opened, and the three closes end the else, the when
     * and the method. For example, requestCodeName "LOGIN" gives "RequestCode.LOGIN->{" followed
     * by "}".
     */
    private fun createOnComplete() {
        sb.append("override fun onComplete(requestCode: RequestCode, returnObject: Any, message: String) {")
        sb.appendln()
        sb.append("when (requestCode) {")
        sb.appendln()
        sb.append("RequestCode.$requestCodeName->{")
        sb.appendln()
        close()
        sb.append("else -> {")
        sb.appendln()
        close()
        close()
        close()
    }

    private fun createOnException() {
        sb.append("override fun onException(statusCode: Int, error: String, requestCode: RequestCode) {")
        sb.appendln()
        sb.append(" ToastHelper.showMessage(activity, error)")
        sb.appendln()
        close()
    }

    /**
     * Uses the same brace layout as createOnComplete: an empty matching branch, an empty else,
     * then closes for the when and the method.
     */
    private fun createOnConnectionError() {
        sb.append("override fun onConnectionError(requestCode: RequestCode) {")
        sb.appendln()
        sb.append("when (requestCode) {")
        sb.appendln()
        sb.append("RequestCode.$requestCodeName->{")
        sb.appendln()
        close()
        sb.append("else -> {")
        sb.appendln()
        close()
        close()
        close()
    }

    /**
     * Every closing brace in the output comes from here, so each one sits on its own line.
     */
    private fun close() {
        sb.append("}")
        sb.appendln()
    }

}
