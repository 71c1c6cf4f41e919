/*
 * Measures reachability of a host on a background thread. start builds a Ping and runs it; the
 * thread calls pingOnce count times in sequence, gathers the totals into a Result and hands it to
 * the callback on that same worker thread, not the caller's.
 */
package com.welvelix.common.util;

import android.os.SystemClock;

import com.welvelix.common.ThLog;

import java.io.IOException;
import java.net.InetAddress;

public class Ping {
    private static final ThLog gDebug = ThLog.fromClass(Ping.class);

    public static class Result {
        public String address;
        public int count;
        public int reachedCount;
        public long totalTime;
        public long avgTime;
    }

    public interface Callback {
        void onComplete(Result result);
    }

    public static void start(String address, int count, Callback callback) {
        new Ping(address, count, callback).ping();
    }

    private String mAddress;
    private int mCount;
    private Callback mCallback;

    private Ping(String address, int count, Callback callback) {
        mAddress = address;
        mCount = count;
        mCallback = callback;
    }

    private void ping() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long totalTime = 0;
                int reachedCount = 0;

                // totalTime is wall time for the whole run, including failed attempts and name
                // lookups, while avgTime uses only reached attempts: times of 20, -1 and 40 ms
                // give reachedCount 2 and avgTime 30.
                long start = SystemClock.elapsedRealtime();
                for (int i = 0; i < mCount; i++) {
                    long singlePingElapsed = pingOnce(mAddress);
                    // Only positive times count as reached, so an attempt measured at 0 ms is left
                    // out.
                    if (singlePingElapsed > 0) {
                        totalTime += singlePingElapsed;
                        reachedCount++;
                    }
                }
                long end = SystemClock.elapsedRealtime();

                Result result = new Result();
                result.address = mAddress;
                result.count = mCount;
                result.reachedCount = reachedCount;
                result.totalTime = end - start;
                if (reachedCount > 0) {
                    result.avgTime = (long) ((double) totalTime / (double) reachedCount);
                } else {
                    // -1 marks that no attempt reached the host and avoids dividing by zero.
                    result.avgTime = -1;
                }
                mCallback.onComplete(result);
            }
        }).start();
    }

    /**
     * 发起一次ping请求，超时3秒
     *
     * @param address 地址
     * @return 耗时毫秒，-1表示无法到达
     */
    private long pingOnce(String address) {
        try {
            InetAddress inetAddress = InetAddress.getByName(address);

            // Timing starts after the name lookup, so only the isReachable call, capped at 3000
            // ms, is measured; an unknown host raises an IOException and yields -1.
            long start = SystemClock.elapsedRealtime();
            if (inetAddress.isReachable(3000)) {
                long end = SystemClock.elapsedRealtime();
                return end - start;
            }
        } catch (IOException e) {
            gDebug.e(e);
        }
        return -1;
    }

}
