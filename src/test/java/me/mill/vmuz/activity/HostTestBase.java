/*
 * Sets up each Robolectric test with a local VkStubServer whose address goes into the Api base
 * system property, and with an audio folder inside the app's files directory that is registered in
 * Settings. pumpUntil is the loop that drives the app. On each pass it runs the services the app
 * started, hands DownloadService connections their binder and idles the main looper, then polls a
 * condition with short sleeps until the condition holds or ten seconds pass. Service controllers
 * and start ids live in instance maps, so a repeated start reuses the running service, while a
 * service that stopped itself is destroyed and rebuilt. rows and titles read the visible audio
 * rows of the main screen's table.
 */
package me.mill.vmuz.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;

import com.perm.kate.api.Api;

import downloader.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import settings.Settings;
import ui.table.audio.AudioTableRow;
import vk.VkApiProvider;
import vkstub.VkStubServer;

/**
 * What the host does for the app under Robolectric: the VK stand-in server with its sample data,
 * the API address setting pointed at it, an audio folder of its own, and the started services run
 * through Robolectric's service controller, with a DownloadService binding handed its binder once
 * the service runs (the code binds without BIND_AUTO_CREATE).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostResultReceiverShadow.class)
public abstract class HostTestBase {
    protected Application app;
    protected VkStubServer server;
    protected File audioDir;

    /**
     * Maps each service class to the controller of its current instance; the entry is replaced
     * when that instance has stopped itself and the service is started again.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> _services = new HashMap<>();
    /**
     * Connections already given a DownloadService binder, so that each gets onServiceConnected
     * once per service instance; cleared whenever a new DownloadService is built.
     */
    private final Set<ServiceConnection> _connected = new HashSet<>();
    /**
     * Last start id handed to each service instance, so that stopSelf(id) can be matched against
     * the latest start.
     */
    private final Map<Service, Integer> _lastStartIds = new HashMap<>();

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = VkStubServer.start(0);
        // Api reads its base address from this property, so requests go to the local server;
        // stopHost clears it again after the test.
        System.setProperty(Api.BASE_PROPERTY, server.address());
        audioDir = new File(app.getFilesDir(), "Music");
        audioDir.mkdirs();
        Settings.setAudioDirectory(audioDir.getPath(), app);
        // Keeps Robolectric from connecting DownloadService bindings itself; runStartedServices
        // delivers the binder once an instance exists.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, DownloadService.class));
    }

    @After
    public void stopHost() {
        server.stop();
        System.clearProperty(Api.BASE_PROPERTY);
    }

    protected void login() {
        new VkApiProvider(app).login("token-ivan", 1);
    }

    protected MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Returns only once MainActivity's _applyLaunchOptions flag has turned false, so tests
        // start from a screen that has handled its launch options.
        pumpUntil(() -> !activity._applyLaunchOptions);
        return activity;
    }

    /** Runs the started services and what the main looper holds. */
    protected void settle() {
        // A condition that is already true gives exactly one pass: services run, the looper idles,
        // then it returns.
        pumpUntil(() -> true);
    }

    /** Runs started services and the main looper until done holds (10 s at most). */
    protected void pumpUntil(BooleanSupplier done) {
        // Wall-clock deadline; work on other threads needs real time to finish, hence the sleep
        // between passes rather than only idling the looper.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Services run first, so anything they post to the main looper is run by the idle in
            // the same pass.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("the app did not get there in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = _services.get(serviceClass);
        // Returns null for a service class not started in this test.
        return controller == null ? null : (T) controller.get();
    }

    /** A service stops with stopSelf() or with stopSelf(id) of its latest start. */
    private boolean stoppedItself(ServiceController<? extends Service> controller) {
        ShadowService shadow = shadowOf(controller.get());
        // Id 0 stands for a plain stopSelf(). Otherwise the id must be the latest start's: after
        // starts 1 and 2, stopSelf(1) does not count as stopped, while stopSelf(2) does.
        return shadow.isStoppedBySelf()
                && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == _lastStartIds.get(controller.get()));
    }

    private void runStartedServices() {
        Intent intent;
        // Drains, in order, every Intent the app passed to startService since the previous pass.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass;
            try {
                serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            ServiceController<? extends Service> controller = _services.get(serviceClass);
            // A service that stopped itself after its latest start is destroyed, and a fresh
            // instance is built for this intent.
            if (controller != null && stoppedItself(controller)) {
                controller.destroy();
                controller = null;
            }
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass, intent).create();
                _services.put(serviceClass, controller);
                // A new DownloadService has a new binder, so every bound connection must be
                // connected again.
                if (serviceClass == DownloadService.class)
                    _connected.clear();
            } else {
                // Reused instance: withIntent makes the following startCommand deliver this
                // intent.
                controller.withIntent(intent);
            }
            // Start ids count up from 1 per instance. A rebuilt instance is a new map key, so it
            // starts at 1 again.
            int startId = _lastStartIds.getOrDefault(controller.get(), 0) + 1;
            _lastStartIds.put(controller.get(), startId);
            controller.startCommand(0, startId);
        }
        ServiceController<? extends Service> download = _services.get(DownloadService.class);
        if (download != null) {
            // Iterates over a copy, since onServiceConnected can bind or unbind and change the
            // shadow's list meanwhile.
            for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
                // add returns false for connections already served, so each receives the binder
                // once; connections that have since been unbound are skipped.
                if (_connected.add(connection) && !shadowOf(app).getUnboundServiceConnections().contains(connection))
                    connection.onServiceConnected(new ComponentName(app, DownloadService.class),
                            download.get().onBind(new Intent(app, DownloadService.class)));
            }
        }
    }

    /** The shown rows of the main screen's table. */
    protected static List<AudioTableRow> rows(MainActivity activity) {
        List<AudioTableRow> rows = new ArrayList<>();
        // Only AudioTableRow children that are VISIBLE count; hidden rows and other kinds of
        // children are left out.
        for (int i = 0; i < activity._audioTableLayout.getChildCount(); i++) {
            View child = activity._audioTableLayout.getChildAt(i);
            if (child instanceof AudioTableRow && child.getVisibility() == View.VISIBLE)
                rows.add((AudioTableRow) child);
        }
        return rows;
    }

    protected static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        // Titles in table order, read from each row's audio.
        for (AudioTableRow row : rows(activity))
            titles.add(row.getAudio().title);
        return titles;
    }
}
