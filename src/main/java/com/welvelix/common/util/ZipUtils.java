/*
 * Packs one or more files or directory trees into a single zip archive. Each source is walked
 * depth-first with its own stack, and every entry name is taken relative to that source's parent
 * folder, so the source's own name becomes the top-level path in the archive. One 4 KB buffer is
 * reused to copy every file's bytes. Any IOException is logged and reported as false instead of
 * being thrown.
 */
package com.welvelix.common.util;

import com.welvelix.common.ThLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    private static final ThLog gDebug = ThLog.createCommonLogger("ZipUtils");

    /**
     * Unlike the list overload, this one also refuses a source that does not exist, returning
     * false before any output file is created.
     */
    public static boolean zip(File srcFile, File outputZipFile) {
        if (srcFile == null || !srcFile.exists() || outputZipFile == null) {
            return false;
        }

        return zip(Collections.singletonList(srcFile), outputZipFile);
    }

    /**
     * Returns true only after every entry is written and the archive is closed; returns false for
     * null or empty input or on any I/O error.
     */
    public static boolean zip(List<File> srcFiles, File outputZipFile) {
        if (srcFiles == null || srcFiles.size() <= 0 || outputZipFile == null) {
            return false;
        }

        ZipOutputStream zipOutputStream = null;
        try {
            zipOutputStream = new ZipOutputStream(new FileOutputStream(outputZipFile));
            byte[] bytes = new byte[1024 * 4];

            for (File srcFile : srcFiles) {
                // A fresh stack and parent per source keep each source's entry names relative to
                // its own parent, even when the sources live in different folders.
                Stack<File> folderLists = new Stack<>();
                folderLists.push(srcFile);
                File parentFile = srcFile.getParentFile();
                while (!folderLists.empty()) {
                    File folderFile = folderLists.pop();
                    // Entry names come from relativizing URIs: parent /data/x and file
                    // /data/x/logs/a.txt give "logs/a.txt". File.toURI adds a trailing slash for
                    // an existing directory, so folder entries end in "/".
                    zipOutputStream.putNextEntry(new ZipEntry(parentFile.toURI().relativize(folderFile.toURI()).getPath()));
                    if (folderFile.isFile()) {
                        BufferedInputStream inputStream = null;
                        try {
                            inputStream = new BufferedInputStream(new FileInputStream(folderFile));
                            int len;
                            while ((len = inputStream.read(bytes, 0, bytes.length)) != -1) {
                                zipOutputStream.write(bytes, 0, len);
                            }
                        } finally {
                            IOUtils.closeQuietly(inputStream);
                        }
                    } else {
                        // listFiles gives null when the folder cannot be read; the folder entry is
                        // already written, so it stays in the archive as an empty directory.
                        File[] files = folderFile.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                folderLists.push(file);
                            }
                        }
                    }
                }
            }
            // Closing here, inside the try, lets a failure while finishing the archive be caught
            // and reported as false; the finally block covers the error paths.
            zipOutputStream.close();
            return true;
        } catch (IOException e) {
            gDebug.e(e);
        } finally {
            IOUtils.closeQuietly(zipOutputStream);
        }
        return false;
    }
}
