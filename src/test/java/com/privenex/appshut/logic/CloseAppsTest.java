/*
 * Drives the whole close run: choosing rows and pressing close in MainActivity, Server starting
 * with ACTION_CLOSE_APPS, and the overlay window it shows. Server then opens each chosen app's
 * details screen in Settings, and finally Settings' own. The test plays Settings' part by sending
 * window events straight into the accessibility service and checking that the service clicks
 * force-stop and then the dialog's OK. mDetailScreens records the package of each details screen
 * in order. Each test grants what it needs, runs chooseAndClose and then startServer in that
 * order, and tearDown destroys Server if one was built.
 */
package com.privenex.appshut.logic;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.privenex.appshut.App;
import com.privenex.appshut.AppTestCase;
import com.privenex.appshut.MainActivity;
import com.privenex.appshut.R;
import com.privenex.appshut.logic.actions.ActionManager;
import com.privenex.appshut.logic.actions.CloseAppsAction;
import com.privenex.uitasks.UiTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: the overlay permission, the service in the accessibility settings and connected,
 * Server started as the system starts it, and the system's screens as accessibility events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ConnectedServiceShadow.class, SearchableNodeShadow.class})
public class CloseAppsTest extends AppTestCase {
    // Used both as the package of every window event sent and as the last details screen a run
    // opens.
    static String SETTINGS = "com.android.settings";

    ActivityController<MainActivity> mController;
    ServiceController<AppAccessibilityService11> mAccessibility;
    ServiceController<Server> mServer;
    // Each entry is the scheme-specific part of a details intent: package:com.example.alpha
    // becomes com.example.alpha.
    List<String> mDetailScreens = new ArrayList<>();

    @Before
    public void setUp() {
        installApp("com.example.alpha", "Alpha", 0);
        installApp("com.example.zeta", "Zeta", 0);
        // Only created here; the service is connected in grantAll, and one test leaves it
        // unconnected on purpose.
        mAccessibility = Robolectric.buildService(AppAccessibilityService11.class).create();
    }

    @After
    public void tearDown() {
        // Null in tests that never reach startServer.
        if (mServer != null)
            mServer.destroy();
    }

    void grantAll() {
        // Grants the overlay permission, enables the service in the secure settings, and connects
        // it with a service info set.
        ShadowSettings.setCanDrawOverlays(true);
        enableService();
        mAccessibility.get().setServiceInfo(new AccessibilityServiceInfo());
        mAccessibility.get().onServiceConnected();
    }

    void enableService() {
        // The value is the service's component in package/class form, which is what the app checks
        // to decide whether its service is enabled.
        Settings.Secure.putString(App.getContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.privenex.appshut/com.privenex.appshut.logic.AppAccessibilityService11");
    }

    /**
     * Chooses the first two rows, Alpha and Zeta, and presses close.
     */
    void chooseAndClose() throws Exception {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        final RecyclerView list = (RecyclerView) mController.get().findViewById(R.id.apps_list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two rows, Alpha then Zeta in label order, must be laid out before they can be
                // clicked.
                return list.getChildCount() == 2;
            }
        });
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        // Pressing close only sends the intent; Server is not running until startServer builds it.
        mController.get().findViewById(R.id.close).performClick();
    }

    /**
     * Starts Server with the intent the app sent, as the system would.
     */
    void startServer() throws Exception {
        // Takes the service intent the close press queued; null here would mean close started
        // nothing.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Server.ACTION_CLOSE_APPS, intent.getAction());
        // create followed by startCommand with flags 0 and start id 1 matches what the system does
        // for a first start.
        mServer = Robolectric.buildService(Server.class, intent).create().startCommand(0, 1);
    }

    /**
     * The overlay windows on screen.
     */
    static List<View> overlays() {
        ShadowWindowManagerImpl windows = Shadow.extract(App.getContext().getSystemService(WindowManager.class));
        List<View> overlays = new ArrayList<>();
        for (View view : windows.getViews()) {
            // Windows are told apart by the progress view, so the activity's own window is never
            // counted as an overlay.
            if (view.findViewById(R.id.progress) != null)
                overlays.add(view);
        }
        return overlays;
    }

    /**
     * Waits for the next activity the app starts and returns it.
     */
    Intent nextActivity() throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so each call here consumes
                // a different start.
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /**
     * Shows Settings' app-details screen of the app whose screen was opened, with its force-stop
     * button, and then the confirmation dialog when that button is pressed.
     */
    AccessibilityNodeInfo showDetailsScreen(boolean enabled) throws Exception {
        Intent details = nextActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // Records the package before any events are sent, so the list shows which screens were
        // opened even when a step fails later.
        mDetailScreens.add(details.getData().getSchemeSpecificPart());

        AccessibilityNodeInfo forceStop = node("com.android.settings:id/force_stop_button", enabled);
        // The app is expected to wait for this window class before looking for the force-stop
        // button.
        sendWindow("com.android.settings.applications.InstalledAppDetailsTop", forceStop);
        // A disabled button stands for an app that is already stopped: no dialog is sent, and the
        // test then checks that no click was made.
        if (enabled) {
            waitForClick(forceStop);
            AccessibilityNodeInfo ok = node("android:id/button1", true);
            // Settings' confirmation comes as a separate dialog window whose OK button has the
            // framework id button1.
            sendWindow("android.app.AlertDialog", ok);
            waitForClick(ok);
        }
        return forceStop;
    }

    static AccessibilityNodeInfo node(String viewId, boolean enabled) {
        // Marked clickable and given a resource id, so the service can find the node by id and
        // click it.
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setViewIdResourceName(viewId);
        node.setClickable(true);
        node.setEnabled(enabled);
        return node;
    }

    void sendWindow(String windowClass, AccessibilityNodeInfo child) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        // The button is sent as a child of a fresh root, so the service has to search the tree
        // rather than take the event's source directly.
        shadowOf(root).addChild(child);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(SETTINGS);
        event.setClassName(windowClass);
        shadowOf(event).setSourceNode(root);
        // Delivered straight to the service on the test thread, standing in for the system's event
        // dispatch.
        mAccessibility.get().onAccessibilityEvent(event);
    }

    static void waitForClick(final AccessibilityNodeInfo node) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done once the service has run a click action on this node.
                return shadowOf(node).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK);
            }
        });
    }

    View waitForOverlay() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one overlay is expected; a second window with a progress view would keep
                // this waiting.
                return overlays().size() == 1;
            }
        });
        return overlays().get(0);
    }

    @Test
    public void closeForceStopsEachChosenAppThenSettingsBehindTheOverlay() throws Exception {
        grantAll();
        chooseAndClose();
        startServer();

        Notification notification = shadowOf(mServer.get()).getLastForegroundNotification();
        // The foreground notification must lead back to MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        View overlay = waitForOverlay();
        showDetailsScreen(true);
        showDetailsScreen(true);
        // The overlay names the app being closed; while Settings itself is closed it keeps showing
        // Zeta, as the last assertion checks.
        final TextView appName = (TextView) overlay.findViewById(R.id.app_name);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Zeta".equals(appName.getText().toString());
            }
        });
        showDetailsScreen(true);

        // The order is Alpha, then Zeta, then Settings, always last.
        assertEquals(Arrays.asList("com.example.alpha", "com.example.zeta", SETTINGS), mDetailScreens);
        // After the last screen the app opens MainActivity with the result, and then the overlay
        // is removed.
        assertEquals(MainActivity.ACTION_SHOW_RESULT, nextActivity().getAction());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return overlays().isEmpty();
            }
        });
        assertEquals("Zeta", appName.getText().toString());
    }

    @Test
    public void anAppStoppedAlreadyIsSkippedAndTheChainGoesOn() throws Exception {
        grantAll();
        chooseAndClose();
        startServer();
        waitForOverlay();

        // Alpha's button arrives disabled, so the service must skip it and go on to Zeta instead
        // of waiting for a click.
        AccessibilityNodeInfo disabled = showDetailsScreen(false);
        showDetailsScreen(true);
        showDetailsScreen(true);

        assertFalse(shadowOf(disabled).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));
        assertEquals(Arrays.asList("com.example.alpha", "com.example.zeta", SETTINGS), mDetailScreens);
        assertEquals(MainActivity.ACTION_SHOW_RESULT, nextActivity().getAction());
    }

    @Test
    public void anAppWhoseScreenNeverAnswersTimesOutAndTheChainGoesOn() throws Exception {
        grantAll();
        chooseAndClose();
        startServer();
        waitForOverlay();
        // Consumes Alpha's details intent without answering it, so Alpha's step can only end by
        // timing out.
        nextActivity();

        // Advancing the main looper's clock by the task timeout makes Alpha's step give up.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(UiTask.TASK_TIMEOUT_MILLIS));
        // Alpha's intent was taken without being recorded, so it is added by hand to keep the
        // expected order.
        mDetailScreens.add("com.example.alpha");
        showDetailsScreen(true);
        showDetailsScreen(true);

        assertEquals(Arrays.asList("com.example.alpha", "com.example.zeta", SETTINGS), mDetailScreens);
        assertEquals(MainActivity.ACTION_SHOW_RESULT, nextActivity().getAction());
    }

    @Test
    public void theOverlaysCloseButtonStopsTheRunAndGoesHome() throws Exception {
        grantAll();
        chooseAndClose();
        startServer();
        View overlay = waitForOverlay();
        // Consumes Alpha's details start, so the null check at the end sees only starts made after
        // the close button.
        nextActivity();

        overlay.findViewById(R.id.close).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return overlays().isEmpty();
            }
        });

        // Closing from the overlay sends the user home through the accessibility service.
        assertTrue(shadowOf(mAccessibility.get()).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_HOME));
        settle();
        // No later screen, not even the result screen, may start after the run is stopped.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void closeAsksForTheServiceThenTheOverlayAndStartsNothing() throws Exception {
        chooseAndClose();
        // Without the service enabled, the first press only opens the accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity().getAction());

        enableService();
        // With the service enabled but no overlay permission, the second press asks for it through
        // startActivityForResult.
        mController.get().findViewById(R.id.close).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(mController.get()).getNextStartedActivityForResult().intent.getAction());

        // Neither press may start Server while a permission is missing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aServiceNotConnectedBringsTheMainScreenWithTheError() throws Exception {
        // The service is enabled but never connected, so Server cannot reach it.
        ShadowSettings.setCanDrawOverlays(true);
        enableService();
        chooseAndClose();
        startServer();

        Intent error = nextActivity();
        assertEquals(MainActivity.ACTION_ACCESSIBILITY_ERROR, error.getAction());
        // The error intent is delivered to the activity that is already running, as the system
        // would deliver it to an existing activity.
        mController.newIntent(error);
        settle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(App.getContext().getString(R.string.msg_error_accessibilityNotRunning),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No overlay may be left on screen after the error.
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void nothingStartsDuringACall() throws Exception {
        grantAll();
        ShadowTelephonyManager telephony = Shadow.extract(App.getContext().getSystemService(TelephonyManager.class));
        // An off-hook call state means a call is in progress.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        chooseAndClose();
        startServer();
        settle();

        // During the call, neither an overlay nor any screen may appear.
        assertTrue(overlays().isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void appsWhoseScreenCannotOpenFailAndTheRunStillEnds() throws Exception {
        grantAll();
        chooseAndClose();
        // From here on, starting an activity that no installed app provides throws, so every
        // details screen fails to open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        startServer();
        waitForOverlay();

        // Even with every app failed, the run still reaches the result screen and removes its
        // overlay.
        assertEquals(MainActivity.ACTION_SHOW_RESULT, nextActivity().getAction());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return overlays().isEmpty();
            }
        });
    }

    @Test
    public void aCloseActionThatCannotBeMadeLeavesTheControllerFreeToStartAgain() throws Exception {
        grantAll();
        ActionController controller = new ActionController();
        // The manager is replaced so that building the close action always throws.
        controller.mActionManager = new ActionManager() {
            @Override
            public CloseAppsAction closeApps(List<String> apps) {
                throw new IllegalStateException("no overlay");
            }
        };

        // start reports the failure with false, and the controller must not stay marked as
        // running, so a later start is not blocked.
        assertFalse(controller.start(Arrays.asList("com.example.alpha")));
        assertFalse(controller.isRunning());
    }
}
