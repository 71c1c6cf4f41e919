/*
 * Small UI helpers that dismiss a dialog fragment found by its tag and turn text marked with
 * braces or brackets into bold HTML spans.
 */
package com.melbenex.util;

import android.text.Html;
import android.text.Spanned;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.welvelix.common.ThLog;
import com.welvelix.common.ui.dialog.ThinkDialogFragment;

public final class UiUtils {

    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("32063A10360B05"));

    /**
     * Does nothing when no fragment has the tag. ThinkDialogFragment instances go through
     * dismissSafely; any other dialog is dismissed directly, with exceptions logged rather than
     * thrown.
     */
    public static void dismissDialogFragment(FragmentActivity activity, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        DialogFragment dialogFragment = (DialogFragment) fm.findFragmentByTag(tag);
        if (dialogFragment == null) {
            return;
        }
        if (dialogFragment instanceof ThinkDialogFragment) {
            ((ThinkDialogFragment) dialogFragment).dismissSafely(activity);
        } else {
            try {
                dialogFragment.dismiss();
            } catch (Exception e) {
                gDebug.e(e);
            }
        }
    }


    /**
     * 将 {}、[] 标记的文字转为加粗的高亮字符串
     */
    public static Spanned highlightSpanStr(String orgText) {
        if (orgText == null) return null;
        // Newlines become <br /> first, since HTML parsing would otherwise collapse them. The
        // pairs {[ and ]} are replaced before the single brackets, so a doubly marked span becomes
        // one bold pair. Example: a {b} [c] becomes a <b>b</b> <b>c</b>.
        orgText = orgText.replace("\n", "<br />");
        orgText = orgText.replace("{[", "<b>");
        orgText = orgText.replace("]}", "</b>");

        orgText = orgText.replace("{", "<b>");
        orgText = orgText.replace("}", "</b>");

        orgText = orgText.replace("[", "<b>");
        orgText = orgText.replace("]", "</b>");

        return Html.fromHtml(orgText);
    }
}
