/*
 * Adds nothing to the base file view model; release does nothing.
 */
package com.melbenex.feature.preview.video

import com.melbenex.base.viewmodel.BaseFileViewModel

class VideoPreviewViewModel : BaseFileViewModel() {

    override fun release() {
        // no-op
    }
}
