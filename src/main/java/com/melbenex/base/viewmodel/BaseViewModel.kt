/*
 * Base for the app's ViewModels: it gives them the application context and resources, and makes
 * subclasses free their own state when the ViewModel is cleared.
 */
package com.melbenex.base.viewmodel

import android.content.Context
import android.content.res.Resources

import androidx.lifecycle.ViewModel

import com.melbenex.MainApplication

abstract class BaseViewModel : ViewModel() {

    /**
     * This is the Application rather than an Activity, and it is only available once
     * MainApplication.onCreate has run.
     */
    val context: Context
        get() = MainApplication.application

    protected val resources: Resources
        get() = context.resources

    /**
     * release runs after the framework's own clearing.
     */
    override fun onCleared() {
        super.onCleared()
        release()
    }

    protected abstract fun release()

}
