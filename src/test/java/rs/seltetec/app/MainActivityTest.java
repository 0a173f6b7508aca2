/*
 * Robolectric tests that start MainActivity from the launcher intent and drive the MPFiles plugin
 * the way the page does. Each call posts a JSON message to the WebView's androidBridge interface.
 * It then idles the bridge's plugin looper and the main looper, and reads the last evaluated
 * JavaScript as the reply. The save tests take the document-picker intent the plugin starts and
 * feed a chosen result back to the activity.
 */
package rs.seltetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Vibrator;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Starts the app from its launch intent and calls MPFiles as the web layer does, through androidBridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Gives real files whose file URIs are returned as the picked document.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Intent launch;
    private MainActivity activity;
    /**
     * Looper of the bridge's handler thread, where plugin methods run; it must be idled by hand
     * for any call to finish.
     */
    private Looper plugins;

    @Before
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The bridge does not expose its handler thread, so the field is read by reflection; this
        // only works after setup() has created the bridge.
        Field thread = Bridge.class.getDeclaredField("handlerThread");
        thread.setAccessible(true);
        plugins = ((HandlerThread) thread.get(activity.getBridge())).getLooper();
    }

    private String call(String method, String options) throws Exception {
        // callbackId can stay fixed because every call is fully answered before the next one is
        // posted.
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", "1")
            .put("pluginId", "MPFiles").put("methodName", method).put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage(message.toString());
        return answer();
    }

    /** Runs the plugin thread and the main thread until both are idle, and gives the last answer. */
    private String answer() {
        // Two rounds, because work done on one looper can post more work to the other; a single
        // pass may stop before the reply is evaluated.
        for (int i = 0; i < 2; i++) {
            shadowOf(plugins).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the most recent script is kept, so this must be read right after the call it
        // answers.
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    private IntentForResult save(String name) throws Exception {
        // The name goes unescaped into a single-quoted JSON value, so it must not contain a single
        // quote.
        call("save", "{base64: 'YTti', name: '" + name + "', mime: 'text/csv'}");
        // Null when the plugin rejected the call without opening a picker.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private String pick(IntentForResult picker, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(picker.intent, resultCode, data);
        return answer();
    }

    @Test
    public void launcherStartsBridgeWithMPFiles() {
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(activity.getBridge().getPlugin("MPFiles").getInstance() instanceof MPFilesPlugin);
    }

    @Test
    public void feedbackVibratesOnce() throws Exception {
        assertTrue(call("feedback", "{}").contains("\"data\":{\"vibrated\":true}"));
        // One step of 22 ms at amplitude 70 / 255.
        Field segments = ShadowVibrator.class.getDeclaredField("vibrationEffectSegments");
        segments.setAccessible(true);
        // The shadow keeps this list in a static field, hence get(null).
        assertEquals("[Step{amplitude=0.27450982, frequencyHz=0.0, duration=22}]", segments.get(null).toString());

        // With no vibrator, the same call succeeds but reports false.
        shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        assertTrue(call("feedback", "{}").contains("\"data\":{\"vibrated\":false}"));
    }

    @Test
    public void saveWritesPickedDocumentWhole() throws Exception {
        File file = folder.newFile();
        // The old content is longer than the new data, so the equality check below fails if the
        // save leaves a stale tail.
        Files.writeString(file.toPath(), "an older and longer file");

        IntentForResult picker = save("Moj proizvod (1).csv");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("text/csv", picker.intent.getType());
        // Spaces and parentheses each become an underscore while letters, digits and the dot stay,
        // so "Moj proizvod (1).csv" gives "Moj_proizvod__1_.csv".
        assertEquals("Moj_proizvod__1_.csv", picker.intent.getStringExtra(Intent.EXTRA_TITLE));

        assertTrue(pick(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file))).contains("\"data\":{\"saved\":true}"));
        assertEquals("a;b", Files.readString(file.toPath()));
    }

    @Test
    public void savePickerWithoutDocument() throws Exception {
        // Cancelling is not an error; an OK result without a URI, or a URI in a missing folder,
        // each give an error message.
        assertTrue(pick(save("a"), Activity.RESULT_CANCELED, null).contains("\"data\":{\"saved\":false}"));
        assertTrue(pick(save("a"), Activity.RESULT_OK, new Intent()).contains("Mesto za čuvanje nije izabrano."));
        Uri missing = Uri.fromFile(new File(folder.getRoot(), "missing/a.csv"));
        assertTrue(pick(save("a"), Activity.RESULT_OK, new Intent().setData(missing)).contains("Fajl nije sačuvan."));
    }

    @Test
    public void saveRejectsBadInputWithoutPicker() throws Exception {
        // Three cases: no base64, base64 one character past 15000000, and a mime type other than
        // text/csv.
        for (String bad : new String[] {"{}", "{base64: '" + "x".repeat(15000001) + "'}", "{base64: 'YQ==', mime: 'text/plain'}"}) {
            assertTrue(call("save", bad).contains("\"success\":false,\"error\":{\"message\":\"Neispravan fajl za čuvanje.\"}"));
            // The input is checked before any picker is started.
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
        }
    }
}
