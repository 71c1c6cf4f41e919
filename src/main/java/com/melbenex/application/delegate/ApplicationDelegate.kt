package com.melbenex.application.delegate

import android.app.Application

/**
 * One part of the application start. MainApplication calls onCreate on every delegate, then
 * onFreshInstall or onUpgrade when the install is new or the version code grew, then
 * onPostCreate.
 */
interface ApplicationDelegate {

    fun onCreate(app: Application)

    fun onFreshInstall(app: Application, currentVersionCode: Int)

    fun onUpgrade(app: Application, oldVersionCode: Int, currentVersionCode: Int)

    fun onPostCreate(app: Application)
}
