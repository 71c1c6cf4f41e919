/*
 * Copies one source file into the debug-info target when print() is called by the DebugInfoPrinter
 * machinery; a missing source or a failed copy leaves the target untouched and print() still
 * returns normally.
 */
package com.welvelix.feedback.business.logprinters;

import android.content.Context;

import com.welvelix.common.util.DebugInfoPrinter;
import com.welvelix.common.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class AppDbPrinter extends DebugInfoPrinter.InfoPrinter {

    private File mPreferenceFile;
    private File mTargetFile;

    public AppDbPrinter(Context context, File preferenceFile, File targetFile) {
        super(context, targetFile);
        mPreferenceFile = preferenceFile;
        mTargetFile = targetFile;
    }

    @Override
    public void print() {
        try {
            // The existence check means copyFile is only reached with a source that is present.
            if(mPreferenceFile.exists()) {
                FileUtils.copyFile(mPreferenceFile, mTargetFile, false);
            }
        } catch (IOException e) {
            // Ignore copy errors
        }
    }

}
