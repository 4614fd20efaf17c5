package com.app.bestride

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

abstract class BaseActivity<M : ViewModel, B : ViewDataBinding> : AppCompatActivity() {

    /**
     * This must be assigned before super.onCreate runs to take effect. While it is null, the
     * default ViewModel factory is used.
     */
    var viewModelFactory: ViewModelProvider.Factory? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout is inflated and bound here. Subclasses receive the binding and should not
        // call setContentView again.
        val binding = DataBindingUtil.setContentView<B>(this, getLayoutResId())
        val viewModel = ViewModelProviders.of(this,viewModelFactory).get(getViewModel())
        // Subclass setup runs only once both the binding and the view model exist.
        onCreate(savedInstanceState, viewModel, binding)

    }

    /**
     * This method returns the layout resource ID
     */
    protected abstract fun getLayoutResId(): Int

    /**
     * This method returns the concrete view model class
     */
    protected abstract fun getViewModel(): Class<M>

    /**
     * This method is called after the binding and the view model are created.
     *
     * @param instance : provided by Android
     * @param viewModel     : the concrete implementation of [[ViewModel]]
     * @param binding : the data binding of the layout
     */
    protected abstract fun onCreate(instance: Bundle?, viewModel: M, binding: B)

}
