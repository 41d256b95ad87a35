package it.mivador.android.esaersapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does the host's part in the tests, the parts of Android's work that Robolectric leaves out:
 * runs the main looper while background work finishes, copies an intent when a service is started
 * (Android parcels it), runs the started services, and delivers the results of the PendingIntents
 * that Activity.createPendingResult makes. The shadows are registered in robolectric.properties.
 */
public class AppHost {

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("condition not met in 10 s");
    }

    /** The messages of the alert dialogs shown so far. */
    public static List<String> shownAlertMessages() {
        List<String> messages = new ArrayList<>();
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (dialog instanceof android.app.AlertDialog)
                messages.add(shadowOf((android.app.AlertDialog) dialog).getMessage().toString());
        return messages;
    }

    /** Runs every started service on its intent, as Android's IntentService thread would. */
    public static void runStartedServices() throws Exception {
        while (runNextStartedService())
            ;
    }

    /** Runs the oldest started service that has not run yet, and returns false when there is none. */
    public static boolean runNextStartedService() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent != null) {
            Class<? extends HttpIntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(HttpIntentService.class);
            Robolectric.buildService(service, intent).create().get().onHandleIntent(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return intent != null;
    }

    /** A result sent to a PendingIntent of Activity.createPendingResult. */
    static class Result {
        Activity activity;
        int request_code, result_code;
        Intent data;
    }

    private static final List<Result> _results = new ArrayList<>();
    private static final Map<PendingIntent, Result> _pending_results = new HashMap<>();

    /** Delivers the results sent to the activity: paused, onActivityResult, resumed. */
    public static void deliverResults(ActivityController<? extends Activity> controller) {
        List<Result> delivered = new ArrayList<>();
        synchronized (_results) {
            for (Result result : _results)
                if (result.activity == controller.get())
                    delivered.add(result);
            _results.removeAll(delivered);
        }
        for (Result result : delivered) {
            controller.pause();
            shadowOf(result.activity).callOnActivityResult(result.request_code, result.result_code, result.data);
            controller.resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Implements(className = "android.app.ContextImpl")
    public static class ContextImplShadow extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            return super.startService(new Intent(service));
        }
    }

    @Implements(Activity.class)
    public static class ActivityShadow extends ShadowActivity {
        @RealObject
        private Activity _activity;

        @Implementation
        protected PendingIntent createPendingResult(int request_code, Intent data, int flags) {
            PendingIntent pending = PendingIntent.getBroadcast(_activity, request_code,
                    new Intent(data).setAction("pending-result:" + System.identityHashCode(_activity) + ":" + request_code),
                    PendingIntent.FLAG_MUTABLE);
            Result target = new Result();
            target.activity = _activity;
            target.request_code = request_code;
            synchronized (_results) {
                _pending_results.put(pending, target);
            }
            return pending;
        }
    }

    @Implements(PendingIntent.class)
    public static class PendingIntentShadow extends ShadowPendingIntent {
        @RealObject
        private PendingIntent _pending;

        @Implementation
        @Override
        protected void send(Context context, int code, Intent intent) throws PendingIntent.CanceledException {
            synchronized (_results) {
                Result target = _pending_results.get(_pending);
                if (target != null) {
                    Result result = new Result();
                    result.activity = target.activity;
                    result.request_code = target.request_code;
                    result.result_code = code;
                    result.data = intent;
                    _results.add(result);
                    return;
                }
            }
            super.send(context, code, intent);
        }
    }
}
