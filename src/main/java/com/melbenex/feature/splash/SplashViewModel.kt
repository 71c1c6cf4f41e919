/*
 * Builds the startup privacy notice as a SpannableString. The policy label in it is coloured,
 * underlined and clickable, and a click opens the policy page in WebActivity.
 */
package com.melbenex.feature.splash

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View

import androidx.core.content.ContextCompat

import com.melbenex.MainApplication
import com.melbenex.R
import com.melbenex.base.viewmodel.BaseViewModel
import com.melbenex.feature.web.WebActivity

import javax.inject.Inject

class SplashViewModel @Inject constructor() : BaseViewModel() {

    fun getUrlClickSpannable(context:Context):SpannableString {
        val url = resources.getString(R.string.privacy_policy)
        val spannableString =
            SpannableString(
                MainApplication.application.resources.getString(
                R.string.fill_splash_privacy_policy, url))
        // The spans cover the label's first occurrence. For a label starting at 12 with length 14,
        // the range is 12 to 26 with the end excluded. The label must appear in the formatted text
        // for this range to be valid.
        val urlIndex = spannableString.indexOf(url)
        spannableString.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(this.context, R.color.green_dark)
            ), urlIndex, urlIndex + url.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(
            UnderlineSpan(), urlIndex, urlIndex + url.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // The click uses the context passed in, while the colour above is resolved from the view
        // model's own context.
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebActivity.start(context, "https://docs.example/doc/privacy-policy")
            }
        }, urlIndex, urlIndex + url.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
       return spannableString
    }

    override fun release() {

    }

}
