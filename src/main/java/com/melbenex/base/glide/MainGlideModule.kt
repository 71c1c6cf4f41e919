/*
 * Declares the app's Glide module and turns off Glide's manifest module scanning.
 */
package com.melbenex.base.glide

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MainGlideModule : AppGlideModule(){

    /**
     * Returning false means Glide does not look for modules declared in the manifest.
     */
    override fun isManifestParsingEnabled(): Boolean {
        return false
    }

}
