/*
 * Generates Kotlin source text for a RecyclerView adapter class, plus activity code that wires it
 * up, and writes both to the log. adapterBuild first stores its arguments in fields. It then runs
 * processFlow, which builds the adapter text in sb, and processFlowActivity, which builds the
 * activity snippet in sbCall. Both builders read those fields, so the fields must be set before
 * either runs. Each builder is cleared at the start of its run, so the log shows only the latest
 * request. The generated text has no package line and no indentation.
 */
package org.qualario.commonlibrary.halper

import android.app.Activity
import android.util.Log

class CreateAdapterHelper {
    /**
     * Placeholder defaults; every adapterBuild call overwrites them before any text is built.
     */
    private var className = "ClassName"
    private var modelClassName = "ModelClassName"
    private var bindingClassName = "bindingClassName"
    private var layoutName = "layoutName"
    /**
     * Expected to hold one of the companion constants. Any other value makes createSetAdapter emit
     * no layoutManager line at all.
     */
    private var layoutManager = VERTICAL_LAYOUT_MANAGER

    companion object {
        val VERTICAL_LAYOUT_MANAGER = 1
        val HORIZONTAL_LAYOUT_MANAGER = 2
        val GRID_LAYOUT_MANAGER = 3

        private var instance: CreateAdapterHelper? = null

        /**
         * Creates the shared instance on the first call and returns that same object on every
         * later call.
         */
        fun getInstance(): CreateAdapterHelper {
            if (instance == null)
                instance = CreateAdapterHelper()
            return instance!!
        }
    }


    fun adapterBuild(
        context: Activity,
        className: String,
        modelClassName: String,
        bindingClassName: String,
        layoutName: String,
        layoutManager: Int
    ) {
        this.className = className
        this.modelClassName = modelClassName
        this.bindingClassName = bindingClassName
        this.layoutName = layoutName
        this.layoutManager = layoutManager

        // The adapter text is built first, then the activity text. Both depend on the fields
        // assigned just above.
        processFlow()
        processFlowActivity()
        ToastHelper.showMessage(context, "Adapter Generated please see logs")
    }

    /**
     * Holds the adapter source. It is reset with setLength(0) rather than replaced, so the same
     * StringBuilder object is reused across calls.
     */
    var sb = StringBuilder("")
    private fun processFlow() {
        sb.setLength(0)
        createImport()
        createClassName()
        declareGlobalVariable()
        createConstructor()
        createCreateViewHolder()
        createItemCount()
        createOnBindViewHolder()
        createUpdateList()
        createViewHolder()
        // Closes the class brace opened by createClassName. The section methods in between each
        // close their own braces.
        close()
        // The whole generated adapter is logged as a single entry under the tag "Adapter".
        Log.e("Adapter", sb.toString())
    }

    private fun createImport() {
        sb.append("import android.content.Context").appendln()
        sb.append("import android.databinding.DataBindingUtil").appendln()
        sb.append("import android.support.v7.widget.RecyclerView").appendln()
        sb.append("import android.view.LayoutInflater").appendln()
        sb.append("import android.view.ViewGroup").appendln()
        sb.append("import java.util.*").appendln()
    }

    private fun createClassName() {
        sb.append("class " + className + " : RecyclerView.Adapter<" + className + ".ViewHolder> {")
            .appendln()
    }

    private fun declareGlobalVariable() {
        sb.append("private var context: Context").appendln()
        sb.append("private var list: List<" + modelClassName + ">").appendln()
    }

    private fun createConstructor() {
        sb.append("constructor(context: Context) {").appendln()
        sb.append("this.context = context").appendln()
        sb.append("list = Collections.emptyList()").appendln()
        // Ends the generated constructor body. The list starts empty until updateList is called.
        close()
    }

    private fun createCreateViewHolder() {
        sb.append("override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {")
            .appendln()
        sb.append(
            "var binding: " + bindingClassName
                    + " = DataBindingUtil.inflate(LayoutInflater.from(parent.context),R.layout." + layoutName
                    + ", parent, false)"
        ).appendln()
        sb.append("return ViewHolder(binding)").appendln()
        close()
    }

    private fun createItemCount() {
        sb.append("override fun getItemCount(): Int { return list.size }").appendln()
    }

    private fun createOnBindViewHolder() {
        sb.append("override fun onBindViewHolder(holder: ViewHolder, position: Int) { holder.bindData(position) }")
            .appendln()
    }

    private fun createUpdateList() {
        sb.append("fun updateList(list: List<" + modelClassName + ">) {").appendln()
        sb.append("this.list = list").appendln()
        sb.append("notifyDataSetChanged()").appendln()
        close()

    }

    private fun createViewHolder() {
        // Declared inner so the generated bindData can read the adapter's list. The binding class
        // is expected to expose model and parent properties.
        sb.append("inner class ViewHolder(var binding: $bindingClassName) : RecyclerView.ViewHolder(binding.root) {")
            .appendln()
        sb.append("fun bindData(position: Int) {").appendln()

        sb.append("binding.model = list[position]").appendln()

        sb.append("binding.parent.setOnClickListener { /*do your task*/ }").appendln()

        // Two closes are needed: the first ends bindData and the second ends the ViewHolder class.
        close()
        close()
    }

    private fun close() {
        sb.append("}").appendln()
    }

    private fun processFlowActivity() {
        sbCall.setLength(0)
        createSetAdapter()
        createGetData()
        Log.e("Activity", sbCall.toString())
    }

    /**
     * Holds the activity snippet. It references binding.recycleView and viewModel, which must
     * exist in the activity it is pasted into.
     */
    var sbCall = StringBuilder("")
    private fun createSetAdapter() {
        sbCall.append("var adapter: $className?=null").appendln()
        sbCall.append("fun setAdapter(){").appendln()
        sbCall.append("adapter = $className(this)").appendln()

        // For example, layoutManager 3 emits a GridLayoutManager with 2 columns, while 1 or 2 emit
        // a vertical or horizontal LinearLayoutManager.
        if (layoutManager == HORIZONTAL_LAYOUT_MANAGER) {
            sbCall.append("binding.recycleView.layoutManager = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false)")
                .appendln()
        } else if (layoutManager == VERTICAL_LAYOUT_MANAGER) {
            sbCall.append("binding.recycleView.layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)")
                .appendln()
        } else if (layoutManager == GRID_LAYOUT_MANAGER) {
            sbCall.append("binding.recycleView.layoutManager = GridLayoutManager(this, 2)")
                .appendln()
        }

        sbCall.append("binding.recycleView.adapter = adapter").appendln()
        sbCall.append("}").appendln()
    }

    private fun createGetData() {
        sbCall.append("private fun getData(){").appendln()
        // The generated observer shows the list when data is non-empty. On the first non-empty
        // result it creates the adapter through setAdapter and then fills it. An empty list hides
        // the RecyclerView instead.
        sbCall.append("viewModel.listMutableLiveData!!.observe(this,android.arch.lifecycle.Observer { list ->").appendln()
        sbCall.append("if(list!!.isNotEmpty()){").appendln()
        sbCall.append("binding.recycleView.visibility = View.VISIBLE").appendln()
        sbCall.append("if (adapter != null) adapter!!.updateList(list)").appendln()
        sbCall.append("else {").appendln()
        sbCall.append("setAdapter()").appendln()
        sbCall.append("adapter!!.updateList(list)").appendln()
        sbCall.append("}").appendln()
        sbCall.append("} else binding.recycleView.visibility = View.GONE").appendln()
        sbCall.append("})").appendln()
        sbCall.append("}").appendln()
    }

}
