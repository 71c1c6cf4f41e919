package com.melbenex.testing;

import android.content.SharedPreferences;
import android.os.Looper;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;

import com.melbenex.data.local.sp.GlobalConfigController;
import com.melbenex.data.local.sp.ScanConfigController;
import com.melbenex.data.local.sp.UserConfigController;
import com.melbenex.feature.account.ThinkAccountController;
import com.melbenex.feature.license.ThinkPurchaseApi;
import com.melbenex.feature.license.ThinkPurchaseController;
import com.melbenex.feature.license.licensemanager.LicenseManagerFactory;
import com.melbenex.feature.purchase.payment.ThinkLicenseController;
import com.melbenex.feature.purchase.payment.wechat.WeChatPayClient;
import com.melbenex.util.WeChatContractPayTimer;
import com.melbenex.util.LogManager;
import com.welvelix.common.FreshdeskApi;
import com.welvelix.common.ThinkCrashlytics;
import com.welvelix.common.appupdate.UpdateController;
import com.welvelix.common.remoteconfig.AppRemoteConfigController;
import com.welvelix.common.remoteconfig.TrcApi;
import com.welvelix.common.remoteconfig.TrcHelper;
import com.welvelix.common.track.EasyTracker;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kotlin.Lazy;

import stubserver.FreshdeskTicketHandler;
import stubserver.RemoteConfigHandler;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The stubs/server server for the tests, on a free loopback port, and the app pointed at it.
 * <p>
 * Robolectric calls {@link #onSetupApplicationState()} before it creates each test's application
 * (this class is listed in META-INF/services), so every app start already talks to the server and
 * to no outside host. Before each test the server's data folder (a copy) gets the data files of
 * stubs/server again, the app's global settings are emptied and {@link #startAsNewProcess()} runs.
 */
public class LocalServer implements TestEnvironmentLifecyclePlugin {

    private static StubServer sServer;
    private static File sDataDir;
    private static Thread.UncaughtExceptionHandler sProcessExceptionHandler;

    @Override
    public void onSetupApplicationState() {
        try {
            if (sServer == null) {
                sDataDir = Files.createTempDirectory("stubserver").toFile();
                sServer = new StubServer(0, sDataDir);
                sServer.start();
                sProcessExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            }
            for (File file : new File("stubs/server").listFiles(File::isFile)) {
                Files.copy(file.toPath(), new File(sDataDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        sServer.getRequests().clear();
        clearConfigControllers();
        startAsNewProcess();
        TrcApi.setUrlBase(sServer.getAddress() + RemoteConfigHandler.PATH);
        FreshdeskApi.setTicketsUrl(sServer.getAddress() + FreshdeskTicketHandler.PATH);
    }

    /**
     * The server; its getDataFile(name) is the test's own copy, which a test may rewrite.
     */
    public static StubServer server() {
        return sServer;
    }

    /**
     * Makes the server answer the app's trc id with this config (a JSON object of remote keys,
     * e.g. {"app_videoPreviewDuration": "45s"}) under this version_tag; the app takes it at its next
     * refresh when the version_tag is new to it.
     */
    public static void setRemoteConfig(String versionTag, String configJson) {
        String data = "{\"melbenex\": {\"version_tag\": \"" + versionTag + "\", \"config\": " + configJson + "}}";
        try {
            // written whole beside it, then moved in, so the server never reads half a file
            Path file = sServer.getDataFile("remote_config.json").toPath();
            Path written = Files.write(file.resolveSibling("remote_config.json.new"), data.getBytes(StandardCharsets.UTF_8));
            Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Clears what the app keeps in static fields, as a new process would start: the remote config
     * data and parsed values, the tracker, the crash reporter, the account, purchase and licence
     * controllers (their keys and contexts), the update controller's running-background-download flag, JobIntentService's
     * enqueuers (each holds the JobScheduler of the app that made it), FileProvider's roots (the
     * folders of the app that first asked), the log folder and the default uncaught-exception
     * handler.
     */
    public static void startAsNewProcess() {
        setStatic(TrcHelper.class, "gData", null);
        AppRemoteConfigController.getInstance().cleanCache();
        setStatic(EasyTracker.class, "gInstance", null);
        setStatic(ThinkCrashlytics.class, "gInstance", null);
        for (Class<?> controller : new Class<?>[] {ThinkAccountController.class, ThinkPurchaseController.class,
                ThinkPurchaseApi.class, ThinkLicenseController.class, LicenseManagerFactory.class, WeChatPayClient.class}) {
            setStatic(controller, "gInstance", null);
        }
        setStatic(WeChatContractPayTimer.class, "sWeChatContractPayTimer", null);
        setStatic(UpdateController.class, "gIsDownloadingBackground", false);
        try {
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        LogManager.sLogPath = null;
        Thread.setDefaultUncaughtExceptionHandler(sProcessExceptionHandler);
    }

    /**
     * Runs the main looper until the condition holds (what HTTP answers post lands there), for
     * at most 10 s.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Still not so after 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * GlobalConfigController, UserConfigController and ScanConfigController (objects) hold on to the
     * preferences of the first test's app, where Robolectric gives each test empty ones: they are emptied, as for a new
     * install.
     */
    private static void clearConfigControllers() {
        for (Class<?> controller : new Class<?>[] {GlobalConfigController.class, UserConfigController.class,
                ScanConfigController.class}) {
            try {
                Field field = controller.getDeclaredField("mSp$delegate");
                field.setAccessible(true);
                Lazy<?> preferences = (Lazy<?>) field.get(null);
                if (preferences.isInitialized()) {
                    ((SharedPreferences) preferences.getValue()).edit().clear().commit();
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void setStatic(Class<?> clazz, String name, Object value) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
