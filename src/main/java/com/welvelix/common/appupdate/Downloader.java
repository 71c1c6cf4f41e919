/*
 * Downloads URLs to local files on a pool of two worker threads and reports each stage through one
 * optional DownloadCallback. download() puts a task in mUrlQueue and submits a worker. The worker
 * moves the task to mUrlRunning and calls startDownload. When both lists are empty it shuts the
 * pool down and reports idle. pause() and cancel() either drop a queued task at once or set a
 * volatile flag that the read loop checks between chunks. Bytes go to a temp file beside the
 * destination; a later attempt resumes it with an HTTP Range request, and at the end it is renamed
 * into place and optionally MD5-checked.
 */
package com.welvelix.common.appupdate;

import android.os.SystemClock;
import android.text.TextUtils;

import com.welvelix.common.ThLog;
import com.welvelix.common.util.ByteArrayUtils;
import com.welvelix.common.util.FileUtils;
import com.welvelix.common.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Helper class to download files with pause, cancel and resume support.
 */
class Downloader {

    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("2300180A330817030A1D"));

    /**
     * Pool size, so at most two transfers run at once. Further workers wait inside the executor
     * while their tasks stay listed in mUrlQueue.
     */
    private static final int MAX_THREAD_COUNT = 2;

    /**
     * Codes passed to onError: network failure after all retries, temp file could not be renamed,
     * or the digest of the finished file differs from the expected md5.
     */
    private static final int ERROR_CODE_NETWORK = 1;
    private static final int ERROR_CODE_RENAME_FAILED = 2;
    private static final int ERROR_CODE_MD5_MISMATCH = 3;

    public interface DownloadCallback {

        void onInQueue(DownloadTaskUrl downloadTaskUrl);

        void onStartDownload(DownloadTaskUrl downloadTaskUrl);

        void onTotalSizeAvailable(DownloadTaskUrl downloadTaskUrl, long totalSizeInBytes);

        void onProgressUpdate(DownloadTaskUrl downloadTaskUrl, long totalSizeInBytes, long currentDownloadSizeInBytes, long downloadRateBytesPerSecond);

        void onMimeTypeAvailable(DownloadTaskUrl downloadTaskUrl, String mimeType);

        void onPausing(DownloadTaskUrl downloadTaskUrl);

        void onPaused(DownloadTaskUrl downloadTaskUrl);

        void onCancelling(DownloadTaskUrl downloadTaskUrl);

        void onCancelled(DownloadTaskUrl downloadTaskUrl);

        void onComplete(DownloadTaskUrl downloadTaskUrl);

        void onError(DownloadTaskUrl downloadTaskUrl, int errorCode);

        void onDownloaderIdle();
    }

    public static class DownloadCallbackAdapter implements DownloadCallback {

        @Override
        public void onCancelling(DownloadTaskUrl downloadTaskUrl) {
        }

        @Override
        public void onInQueue(DownloadTaskUrl downloadTaskUrl) {
        }

        @Override
        public void onStartDownload(DownloadTaskUrl downloadTaskUrl) {
        }

        @Override
        public void onTotalSizeAvailable(DownloadTaskUrl downloadTaskUrl, long totalSizeInBytes) {
        }

        @Override
        public void onProgressUpdate(DownloadTaskUrl downloadTaskUrl, long totalSizeInBytes, long currentDownloadSizeInBytes, long downloadRateBytesPerSecond) {
        }

        @Override
        public void onMimeTypeAvailable(DownloadTaskUrl downloadTaskUrl, String mimeType) {
        }

        @Override
        public void onPausing(DownloadTaskUrl downloadTaskUrl) {
        }

        @Override
        public void onPaused(DownloadTaskUrl downloadTaskUrl) {
        }

        @Override
        public void onCancelled(DownloadTaskUrl downloadTaskUrl) {
        }

        @Override
        public void onComplete(DownloadTaskUrl downloadTaskUrl) {
        }

        @Override
        public void onError(DownloadTaskUrl downloadTaskUrl, int errorCode) {
        }

        @Override
        public void onDownloaderIdle() {
        }
    }

    public static class DownloadTaskUrl {
        public long id;
        public String url;
        public String destLocalPath;
        public String referrerUrl;
        public String md5;
        /**
         * Volatile because pause() and cancel() set these on the caller's thread while a worker
         * thread reads them. Nothing shown here ever resets them, so a flagged instance stays
         * flagged.
         */
        private volatile boolean toBePaused;
        private volatile boolean toBeCancelled;

        public DownloadTaskUrl() {
        }

        public DownloadTaskUrl(long id, String url, String destLocalPath, String referrerUrl, String md5) {
            this.id = id;
            this.url = url;
            this.referrerUrl = referrerUrl;
            this.destLocalPath = destLocalPath;
            this.md5 = md5;
        }
    }

    /**
     * Volatile because download() swaps in a new pool after clean() has shut the old one down.
     */
    private volatile ExecutorService mExecutor;
    /**
     * Copy-on-write lists let findTask iterate on the caller's thread while workers add and remove
     * entries, without locking or ConcurrentModificationException.
     */
    private final List<DownloadTaskUrl> mUrlQueue = new CopyOnWriteArrayList<>();
    private final List<DownloadTaskUrl> mUrlRunning = new CopyOnWriteArrayList<>();


    private DownloadCallback mCallback;

    public Downloader() {
        mExecutor = Executors.newFixedThreadPool(MAX_THREAD_COUNT);
    }

    public void setCallback(DownloadCallback callback) {
        mCallback = callback;
    }

    public boolean hasRunningTasks() {
        // Counts queued and running tasks, so the value is true from the moment download() queues
        // a task until its worker finishes.
        return mUrlQueue.size() + mUrlRunning.size() > 0;
    }

    public boolean hasRunningTask(long id) {
        return findTask(mUrlQueue, id) != null || findTask(mUrlRunning, id) != null;
    }

    public void cancelAll() {
        // Cancel all running and pending tasks. Iterate over copies because cancel() removes queued tasks.
        for (DownloadTaskUrl task : new ArrayList<>(mUrlQueue)) {
            cancel(task.id);
        }

        // Running tasks are only flagged here; each stops when its read loop next gets a chunk and
        // sees the flag.
        for (DownloadTaskUrl task : new ArrayList<>(mUrlRunning)) {
            cancel(task.id);
        }
    }

    public boolean download(final DownloadTaskUrl data) {
        // A task whose id is already queued or running is rejected and the call returns false.
        // Ids, not object identity, decide duplicates.
        if (!hasRunningTask(data.id)) {
            gDebug.d("Add into queue task:" + data.url);
            mUrlQueue.add(data);
            if (mCallback != null) {
                mCallback.onInQueue(data);
            }
            // clean() shuts the pool down whenever the downloader goes idle, so the next download
            // must build a fresh pool before submitting.
            if (mExecutor.isShutdown()) {
                mExecutor = Executors.newFixedThreadPool(MAX_THREAD_COUNT);
            }
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    //Remove queue
                    mUrlQueue.remove(data);

                    // A task paused or cancelled while queued still reaches here, because its
                    // Runnable was already submitted. It is skipped, and pause()/cancel() has
                    // already sent onPaused/onCancelled.
                    if (data.toBeCancelled || data.toBePaused) {
                        if (!hasRunningTasks() && mCallback != null) {
                            clean();
                            mCallback.onDownloaderIdle();
                        }
                        return;
                    }

                    //Running the download task
                    mUrlRunning.add(data);
                    try {
                        startDownload(data);
                    } finally {
                        gDebug.d("Remove from running task:" + data.url);
                        mUrlRunning.remove(data);
                    }

                    // Idle handling runs only when a callback is set. It shuts down the pool,
                    // which also interrupts any other worker, and then clears both lists.
                    if (!hasRunningTasks()) {
                        if (mCallback != null) {
                            clean();
                            mCallback.onDownloaderIdle();
                        }
                    }
                }
            });
            return true;
        } else {
            gDebug.d("Already in tasks, skip");
        }
        return false;
    }

    public boolean pause(long taskId) {
        gDebug.d("Pause " + taskId);
        DownloadTaskUrl task = findTask(mUrlQueue, taskId);
        // A queued task gets onPaused immediately. A running one gets onPausing now, and onPaused
        // later from the worker once the loop sees the flag. If the stream ends before the next
        // check, the download completes instead.
        if (task != null) {
            //Task is in queue, just pause it
            gDebug.d("In queue, just pause");
            task.toBePaused = true;
            mUrlQueue.remove(task);
            if (mCallback != null) {
                mCallback.onPaused(task);
            }
            return true;
        }
        task = findTask(mUrlRunning, taskId);
        if (task != null) {
            //Task is downloading, mark it so the download loop stops it
            task.toBePaused = true;
            if (mCallback != null) {
                gDebug.d("Downloading, begin pausing");
                mCallback.onPausing(task);
            }
            return true;
        }

        gDebug.d("Cannot find task:" + taskId);
        return false;
    }

    public boolean cancel(long taskId) {
        gDebug.d("Cancel " + taskId);
        DownloadTaskUrl task = findTask(mUrlQueue, taskId);
        if (task != null) {
            //Task is in queue, just cancel it
            gDebug.d("In queue, just cancel");
            task.toBeCancelled = true;
            mUrlQueue.remove(task);
            if (mCallback != null) {
                mCallback.onCancelled(task);
            }
            return true;
        }
        task = findTask(mUrlRunning, taskId);
        if (task != null) {
            //Task is downloading, mark it so the download loop stops it
            task.toBeCancelled = true;
            if (mCallback != null) {
                gDebug.d("Downloading, begin cancelling");
                mCallback.onCancelling(task);
            }
            return true;
        }

        gDebug.d("Cannot find task:" + taskId);
        return false;
    }

    private void clean() {
        // Called from a worker thread of this same pool, so shutdownNow also interrupts the
        // calling thread, which is about to return anyway.
        mExecutor.shutdownNow();    // drops waiting tasks and interrupts running ones
        mUrlQueue.clear();
        mUrlRunning.clear();
    }

    private DownloadTaskUrl findTask(List<DownloadTaskUrl> urls, long taskId) {
        DownloadTaskUrl foundUrl = null;
        // Linear scan that returns the first entry with a matching id, or null if there is none.
        for (DownloadTaskUrl task : urls) {
            if (task.id == taskId) {
                foundUrl = task;
                break;
            }
        }
        return foundUrl;
    }

    private void startDownload(DownloadTaskUrl downloadTaskUrl) {

        gDebug.d("==> startDownload, url:" + downloadTaskUrl.url);

        //Notify the downloading
        if (mCallback != null) {
            mCallback.onStartDownload(downloadTaskUrl);
        }

        //Handle exist file
        File targetFile = new File(downloadTaskUrl.destLocalPath);
        // An existing file at the destination counts as done without any network request or MD5
        // check.
        if (targetFile.exists()) {
            gDebug.d("Target file already exist, just complete. TargetFile:" + targetFile);
            if (mCallback != null) {
                mCallback.onComplete(downloadTaskUrl);
            }
            return;
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        HttpURLConnection conn = null;
        // Up to three attempts. Each IOException rebuilds the connection, and because bytes
        // already written stay in the temp file, a retry resumes from its length.
        final int maxTry = 3;
        int tryTimes = 0;
        while (tryTimes < maxTry) {

            try {
                URL url = new URL(downloadTaskUrl.url);
                conn = (HttpURLConnection) url.openConnection();
                // Timeouts are in milliseconds: 8 s to connect and 5 s of silence on a read before
                // an IOException ends the attempt.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(5000);
                if (downloadTaskUrl.referrerUrl != null) {
                    conn.setRequestProperty("Referer", downloadTaskUrl.referrerUrl);
                }
                conn.setRequestProperty("user-agent", "Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");
                // The temp file's length is the resume offset. For example, 1000 bytes on disk
                // sends "Range: bytes=1000-".
                File tempFile = getTempFile(downloadTaskUrl);
                long downloadSize = 0;
                if (!tempFile.exists()) {
                    //If the temp file does not exist, create one
                    FileUtils.ensureParentDirectoryOfFile(tempFile);
                } else {
                    //Otherwise, retrieve the file size and goon to download
                    gDebug.d("file already exist, goon download");
                    downloadSize = tempFile.length();
                    conn.setRequestProperty("Range", "bytes=" +downloadSize + "-");
                }
                conn.connect();
                // Only a 206 reply honours the range. Any other status resets the offset to 0,
                // which also makes the output stream below truncate the file instead of appending.
                if (downloadSize > 0 && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    //Server ignored the range request, download from the beginning
                    downloadSize = 0;
                }

                String mimeType = conn.getHeaderField("content-type");
                gDebug.d("get mime type from header:" + mimeType + ", url:" + downloadTaskUrl.url);

                // A bare "image" content type is widened to the wildcard form before being
                // reported.
                if (mimeType != null && mimeType.equals("image")) {
                    mimeType = "image/*";
                }

                if (mCallback != null) {
                    mCallback.onMimeTypeAvailable(downloadTaskUrl, mimeType);
                }

                // The total adds what is already on disk to what this response carries. For
                // example, 1000 resumed bytes plus a Content-Length of 4000 gives 5000. An unknown
                // length (-1) leaves the total at or below zero, and that suppresses progress
                // updates.
                long fileLength = downloadSize + conn.getContentLength();
                if (mCallback != null) {
                    mCallback.onTotalSizeAvailable(downloadTaskUrl, fileLength);
                }

                inputStream = conn.getInputStream();
                if (downloadSize > 0) {
                    outputStream = new FileOutputStream(tempFile, true);
                } else {
                    outputStream = new FileOutputStream(tempFile);
                }

                byte[] buff = new byte[8 * 1024];
                int bytesRead;
                long lastCallbackTimestamp = SystemClock.elapsedRealtime();
                long lastDownloaded = downloadSize;
                // The flags are checked after each read and before the chunk is written, so the
                // chunk read when a pause is seen is dropped. The temp file then holds only whole
                // written chunks, which keeps the resume offset correct.
                while ((bytesRead = inputStream.read(buff)) != -1) {
                    if (downloadTaskUrl.toBeCancelled) {
                        //Clean
                        if (tempFile.exists()) {
                            // Cancel discards partial data, whereas pause keeps the temp file so a
                            // later download of the same url and id resumes it.
                            tempFile.delete();
                        }
                        inputStream.close();
                        if (mCallback != null) {
                            mCallback.onCancelled(downloadTaskUrl);
                        }
                        gDebug.d("Cancelled, url:" + downloadTaskUrl.url);
                        return;

                    } else if (!downloadTaskUrl.toBePaused) {
                        downloadSize += bytesRead;
                        long curTimestamp = SystemClock.elapsedRealtime();


                        // Progress is reported at most about once a second. The rate divides bytes
                        // by whole elapsed seconds, so 1500 ms gives a divisor of 1, and 30000
                        // bytes in that time reports 30000 B/s.
                        if (fileLength > 0 && mCallback != null && (curTimestamp - lastCallbackTimestamp) > 1000) {
                            long rateBytesPerSecond = (downloadSize - lastDownloaded) / ((curTimestamp - lastCallbackTimestamp) / 1000);
                            mCallback.onProgressUpdate(downloadTaskUrl, fileLength, downloadSize, rateBytesPerSecond);
                            lastDownloaded = downloadSize;
                            lastCallbackTimestamp = curTimestamp;
                        }

                        outputStream.write(buff, 0, bytesRead);

                    } else {
                        inputStream.close();
                        if (mCallback != null) {
                            mCallback.onPaused(downloadTaskUrl);
                        }
                        gDebug.d("Paused, url:" + downloadTaskUrl.url);
                        return;
                    }
                }
                mUrlQueue.remove(downloadTaskUrl);
                // The temp file sits in the destination's own directory, so renameTo moves it
                // within that directory.
                boolean rename = tempFile.renameTo(new File(downloadTaskUrl.destLocalPath));
                if (rename) {
                    if (mCallback != null) {
                        // Sends a final 100% progress event with a rate of 0 before verification.
                        mCallback.onProgressUpdate(downloadTaskUrl, fileLength, fileLength, 0);
                    }

                    // The MD5 check runs only when an expected digest is given. The comparison
                    // ignores case, and a null digest from calculateMD5 counts as a mismatch.
                    if (!TextUtils.isEmpty(downloadTaskUrl.md5)) {
                        long calculateMD5Start = SystemClock.elapsedRealtime();
                        String md5Str = calculateMD5(new File(downloadTaskUrl.destLocalPath));
                        gDebug.d("Calculate MD5 time: " + (SystemClock.elapsedRealtime() - calculateMD5Start));

                        if (md5Str == null || !md5Str.equalsIgnoreCase(downloadTaskUrl.md5)) {
                            gDebug.w("MD5 mismatch. Expected: " + downloadTaskUrl.md5 + ", real: " + md5Str);
                            if (mCallback != null) {
                                mCallback.onError(downloadTaskUrl, ERROR_CODE_MD5_MISMATCH);
                            }
                            return;
                        }
                    }

                    if (mCallback != null) {
                        mCallback.onComplete(downloadTaskUrl);
                    }
                    gDebug.d("Download Finished. Downloaded: " + downloadSize + ", FileLength: " + fileLength);
                } else {
                    if (mCallback != null) {
                        gDebug.d("Rename failed. From: " + tempFile.getAbsolutePath() + " to: " + downloadTaskUrl.destLocalPath);
                        mCallback.onError(downloadTaskUrl, ERROR_CODE_RENAME_FAILED);
                    }
                }
                return;

            } catch (IOException e) {
                // Only IOExceptions are retried. Any other exception propagates to the worker's
                // finally block.
                tryTimes++;
                if (tryTimes >= maxTry) {
                    gDebug.e("Download failed: " + downloadTaskUrl.url, e);
                    mUrlQueue.remove(downloadTaskUrl);

                    if (mCallback != null) {
                        mCallback.onError(downloadTaskUrl, ERROR_CODE_NETWORK);
                    }
                    return;

                } else {
                    gDebug.d("Download error: " + e.getMessage() + ", retry: " + tryTimes);
                }

            } finally {
                // Runs after every attempt, including after the return paths above, so each
                // connection is closed whether the attempt succeeds, pauses, cancels or fails.
                closeConnection(inputStream, outputStream, conn);
            }
        }
    }

    private void closeConnection(final InputStream inputStream, final OutputStream outputStream, final HttpURLConnection connection) {
        // Closing and disconnecting happen on a new short-lived thread, so the worker does not
        // wait for them. IOExceptions from close are ignored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }

                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {

                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    public static File getTempFile(DownloadTaskUrl downloadTaskUrl) {
        String url = downloadTaskUrl.url;
        // The name depends only on url and id, so the same pair always maps to the same temp file.
        // For example, id 7 gives "<sha1-hex>_7.download" in the destination's parent directory.
        String urlSha1 = sha1(url) + "_" + downloadTaskUrl.id;
        String tempFileName = urlSha1 + ".download";
        return new File(new File(downloadTaskUrl.destLocalPath).getParentFile(), tempFileName);
    }

    public static String sha1(String value) {
        try {
            // Returns the hex SHA-1 of the string's default-charset bytes, or null if the
            // algorithm is unavailable.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(value.getBytes(), 0, value.length());
            byte[] sha1hash = md.digest();
            return ByteArrayUtils.byteToHex(sha1hash);
        } catch (NoSuchAlgorithmException e) {
            gDebug.e(e);
        }
        return null;
    }

    private static String calculateMD5(File updateFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            gDebug.e("Exception while getting digest", e);
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            gDebug.e("Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            // Reads until read() returns -1, folding each 8 KB block into the digest.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 keeps the value positive, but toString(16) drops leading zeros. For
            // example, a digest whose first byte is 0x0a yields 31 hex digits, and the padding
            // below restores the leading "0".
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            //Fill to 32 chars
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e) {
            // A read failure becomes an unchecked exception instead of a null result.
            // IOUtils.closeQuietly still closes the stream.
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }
}
