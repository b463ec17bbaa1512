package com.rensanor.meixiaoya.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs once the view exists, in this order, so loadData can rely on the presenter and
        // widgets being set up.
        initPresenter()
        initWidget()
        loadData()
    }

    abstract fun getLayoutId(): Int
    abstract fun initPresenter()
    abstract fun initWidget()
    abstract fun loadData()

    // The loading methods use the host BaseActivity's progress bar and toast.
    open fun showLoading() {
        (activity as? BaseActivity)?.showLoading()
    }

    open fun dismiss() {
        (activity as? BaseActivity)?.dismiss()
    }

    open fun showError(msg: String) {
        (activity as? BaseActivity)?.showError(msg)
    }

    open fun complete() {
        (activity as? BaseActivity)?.complete()
    }
}
