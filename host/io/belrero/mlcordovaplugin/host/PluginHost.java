package io.belrero.mlcordovaplugin.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import io.belrero.mlcordovaplugin.OperationCallback;
import io.belrero.mlcordovaplugin.Recognizer;
import io.belrero.mlcordovaplugin.Recognizers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Cordova's part for one plugin, run by Robolectric: an AppCompatActivity with a real
 * CordovaInterfaceImpl, the plugin created by its class name and initialized, then each call
 * given on the command line sent to execute, and every PluginResult printed. A core Recognizer's
 * class name is run through Recognizers instead. The camera permission is granted, as a user
 * would.
 *
 * <pre>
 * mvn -q test -Dtest=PluginHost -Dplugin=CLASS -Dcalls='[["action", [args]], ...]' [-Dwait=MS] [-Dcamera.image=PNG]
 * </pre>
 * After each call the main looper runs until a result comes (60 s at most), then wait ms more.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost {

    @Test
    public void run() throws Exception {
        Session session = new Session(System.getProperty("plugin"));
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            // A call without a second element, or whose second element is not an array, is sent an
            // empty argument array.
            JSONArray args = call.optJSONArray(1) != null ? call.getJSONArray(1) : new JSONArray();
            // Results already in the list belong to earlier calls. Only those added after this
            // index are printed for this call.
            int printed = session.results.size();
            System.out.println("> " + call.getString(0) + " " + args);
            if (session.execute(call.getString(0), args)) {
                // Waits for one result more than before. The plugin may answer from a main-looper
                // task, so the looper is run while waiting.
                session.awaitResults(printed + 1, 60_000);
                // With -Dwait, results that a kept callback sends later are collected too. It
                // defaults to 0.
                session.runFor(Long.getLong("wait", 0));
            } else {
                System.out.println("execute returned false");
            }
            for (PluginResult result : session.results.subList(printed, session.results.size())) {
                String message = result.getMessage();
                // The status int is the ordinal of PluginResult.Status. A message longer than 2000
                // chars is cut; a 5000-char message prints its first 2000 chars, then "... (5000
                // chars)".
                System.out.println(PluginResult.Status.values()[result.getStatus()] + " keepCallback=" + result.getKeepCallback()
                        + " " + (message.length() > 2000 ? message.substring(0, 2000) + "... (" + message.length() + " chars)" : message));
            }
        }
    }

    /**
     * One plugin, or one core recognizer, on a started activity, and the results sent to it.
     */
    public static class Session {

        /**
         * Declared before cordova, which is built from it. The activity is already created,
         * started and resumed by setup().
         */
        public final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        public final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        /**
         * Results may be added from a thread other than the one reading size(). A copy-on-write
         * list lets the reader see each addition without locking.
         */
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();
        private final CordovaPlugin plugin;
        private final Recognizers recognizers = new Recognizers();
        private final String className;

        public Session(String className) throws ReflectiveOperationException {
            this.className = className;
            // Granted before the plugin exists, so its permission checks pass without a prompt.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            Class<?> type = Class.forName(className);
            // A Recognizer is not a CordovaPlugin. It is left out of Cordova's set-up, and execute
            // sends its calls to recognizers instead.
            if (Recognizer.class.isAssignableFrom(type)) {
                plugin = null;
            } else {
                plugin = (CordovaPlugin) type.getDeclaredConstructor().newInstance();
                // The plugin gets no web view and default preferences.
                plugin.privateInitialize(className, cordova, null, new CordovaPreferences());
            }
        }

        public CordovaPlugin getPlugin() {
            return plugin;
        }

        /**
         * Sends a call as Cordova's PluginManager does; a recognizer runs it whatever the action.
         */
        public boolean execute(String action, JSONArray args) throws JSONException {
            if (plugin == null) {
                // The action is ignored. Recognizers hands back the same instance for the same
                // class name on every call.
                recognizers.getRecognizer(className).runRecognition(activity, args, new RecordingCallback());
                return true;
            }
            // Cordova's CallbackContext sends success and error through sendPluginResult.
            // Overriding it records every result instead of sending it to a web view.
            return plugin.execute(action, args, new CallbackContext(action, null) {
                @Override
                public void sendPluginResult(PluginResult pluginResult) {
                    results.add(pluginResult);
                }
            });
        }

        /**
         * Runs the main looper until there are count results or timeoutMillis has passed.
         */
        public void awaitResults(int count, long timeoutMillis) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMillis;
            // Polls in steps of about 10 ms. On timeout it returns quietly with fewer results, so
            // callers must check the size.
            while (results.size() < count && System.currentTimeMillis() < end) {
                runFor(10);
            }
        }

        /**
         * Idles the main looper at least once, even for 0 ms, then in steps of at most 10 ms until
         * millis of wall-clock time pass. Tasks posted from other threads in that time also run.
         */
        public static void runFor(long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(Math.min(10, millis));
            } while (System.currentTimeMillis() < end);
        }

        private class RecordingCallback implements OperationCallback {

            /**
             * Marks whether more results follow, as a CallbackContext result would.
             */
            private void record(PluginResult result, boolean keepCallback) {
                result.setKeepCallback(keepCallback);
                results.add(result);
            }

            @Override
            public void onSuccess() {
                record(new PluginResult(PluginResult.Status.OK), false);
            }

            @Override
            public void onSuccess(boolean keepCallback) {
                record(new PluginResult(PluginResult.Status.OK), keepCallback);
            }

            @Override
            public void onSuccess(String result) {
                record(new PluginResult(PluginResult.Status.OK, result), false);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                record(new PluginResult(PluginResult.Status.OK, jsonObject), false);
            }

            @Override
            public void onSuccess(JSONObject jsonObject, boolean keepCallback) {
                record(new PluginResult(PluginResult.Status.OK, jsonObject), keepCallback);
            }

            @Override
            public void onSuccess(JSONArray jsonArray) {
                record(new PluginResult(PluginResult.Status.OK, jsonArray), false);
            }

            @Override
            public void onFailure(Throwable ex) {
                // Only the throwable's message is kept, not its type.
                record(new PluginResult(PluginResult.Status.ERROR, ex.getMessage()), false);
            }
        }
    }
}
