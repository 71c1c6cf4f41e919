/*
 * A process-wide singleton that connects a remote config provider to the base controller and keeps
 * the event tracker's whitelist or blacklist in step with remote config. init passes the common
 * params to the provider and starts it. When the provider is ready, the base controller is
 * initialised with the fetcher and a value parser seeded with the params' random number, the host
 * callback is notified, and the event lists are refreshed. Each later refresh, once the controller
 * is ready, cleans the cache, sends events, sets placeholders, notifies the host and refreshes the
 * lists again. List parsing runs on a newly started thread each time.
 */
package com.welvelix.common.remoteconfig;

import android.content.Context;

import com.welvelix.common.track.EasyTracker;

import java.util.HashSet;
import java.util.Set;

/**
 * 可以和 Host App 的业务结合，进行定制化的管理。拥有对 {@link BaseRemoteConfigController} 的所有能力。
 */
public class AppRemoteConfigController extends BaseRemoteConfigController {

    private static AppRemoteConfigController gInstance;

    /**
     * 埋点上传的白名单（一个 JSONArray）
     */
    private static final String KEY_EVENT_WHITELIST = "com_EventWhitelist";

    /**
     * 埋点上传的黑名单（一个 JSONArray）
     */
    private static final String KEY_EVENT_BLACKLIST = "com_EventBlacklist";

    /**
     * Creates the shared instance lazily; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static AppRemoteConfigController getInstance() {
        if (gInstance == null) {
            synchronized (AppRemoteConfigController.class) {
                if (gInstance == null) {
                    gInstance = new AppRemoteConfigController();
                }
            }
        }
        return gInstance;
    }

    public void init(Context context,
                     AppRemoteConfigProvider remoteConfigProvider,
                     final RemoteConfigParams initParams,
                     final AppRemoteConfigInitCallback initCallback) {

        remoteConfigProvider.setCommonParams(initParams);

        remoteConfigProvider.init(context, new RemoteConfigProviderInitCallback() {
            @Override
            public void onReady(RemoteConfigFetcher remoteConfigFetcher) {
                // This is the base class's three-argument init, a separate overload from this
                // four-argument method.
                AppRemoteConfigController.getInstance().init(
                        remoteConfigFetcher,
                        new RemoteConfigValueParser(initParams.randomNumber),
                        initParams);
                // The host is notified before the list refresh, which runs asynchronously, so host
                // code may run before the tracker filters change.
                initCallback.onReady();

                AppRemoteConfigController.this.refreshBlacklistAndWhitelist();
            }

            @Override
            public void onRefresh() {
                // Refresh notifications that arrive before the base controller is ready are
                // ignored entirely, including the host callback.
                if (AppRemoteConfigController.getInstance().isReady()) {
                    AppRemoteConfigController.getInstance().cleanCache();

                    AppRemoteConfigController.getInstance().sendEvents();

                    AppRemoteConfigController.getInstance().setPlaceHolders();

                    initCallback.onRefresh();
                    AppRemoteConfigController.this.refreshBlacklistAndWhitelist();
                }
            }
        });
    }

    // 更新白名单和黑名单
    private void refreshBlacklistAndWhitelist() {
        // Each call starts its own thread, so two quick refreshes can update the tracker in either
        // order.
        new Thread(() -> {
            // 更新白名单
            ThJSONArray jsonArray = getInstance().getJsonArray(KEY_EVENT_WHITELIST, null);
            // A present whitelist takes precedence even when it is empty. For example, whitelist
            // [] with blacklist ["a"] sets an empty whitelist and ignores the blacklist.
            if (jsonArray != null) {
                Set<String> eventWhitelist = new HashSet<>();
                for (int i = 0, size = jsonArray.length(); i < size; i++) {
                    eventWhitelist.add(jsonArray.getString(i));
                }
                EasyTracker.getInstance().setEventWhitelist(eventWhitelist);
            } else {

                // 设置黑名单（找不到白名单时才设置黑名单）
                ThJSONArray blacklistJSONArray = getInstance().getJsonArray(KEY_EVENT_BLACKLIST, null);
                // When neither array exists, the tracker is left unchanged and keeps whatever
                // lists it had before.
                if (blacklistJSONArray != null) {
                    Set<String> eventBlacklist = new HashSet<>();
                    for (int i = 0, size = blacklistJSONArray.length(); i < size; i++) {
                        eventBlacklist.add(blacklistJSONArray.getString(i));
                    }
                    EasyTracker.getInstance().setEventBlacklist(eventBlacklist);
                }
            }
        }).start();
    }

}
