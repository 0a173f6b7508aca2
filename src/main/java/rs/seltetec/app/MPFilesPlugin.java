/*
 * Exposes two calls to the web layer under the plugin name MPFiles: a short haptic tap, and a
 * save-to-file flow for JSON or CSV content sent as base64. save checks the input, then opens the
 * system create-document picker through startActivityForResult, which keeps the PluginCall alive.
 * When the picker returns, savedDocument reads base64 again from that same call, decodes it and
 * writes it to the chosen URI. The web side gets {vibrated} or {saved} back, and a rejection only
 * for bad input or a failed picker or write.
 */
package rs.seltetec.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;

@CapacitorPlugin(name = "MPFiles")
public class MPFilesPlugin extends Plugin {
    @PluginMethod
    public void feedback(PluginCall call) {
        try {
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            // When there is no vibrator, no vibration runs and the result reports vibrated false.
            boolean vibrated = vibrator != null && vibrator.hasVibrator();
            if (vibrated) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Gives a 22 ms one-shot at amplitude 70 out of 255; the older API before O
                    // takes only the duration.
                    vibrator.vibrate(VibrationEffect.createOneShot(22, 70));
                } else {
                    vibrator.vibrate(22);
                }
            }

            JSObject response = new JSObject();
            response.put("vibrated", vibrated);
            call.resolve(response);
        } catch (Exception ignored) {
            JSObject response = new JSObject();
            response.put("vibrated", false);
            call.resolve(response);
        }
    }

    @PluginMethod
    public void save(PluginCall call) {
        String fileName = call.getString("name", "Moj-Proizvod.json");
        String mimeType = call.getString("mime", "application/json");
        String base64 = call.getString("base64", "");

        // For example, a 20,000,000-character payload is rejected, and so is any mime other than
        // these two, such as text/plain.
        if (
            base64.isEmpty() ||
            base64.length() > 15000000 ||
            (!mimeType.equals("application/json") && !mimeType.equals("text/csv"))
        ) {
            call.reject("Neispravan fajl za čuvanje.");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "Moj proizvod.json" is suggested as "Moj_proizvod.json".
        intent.putExtra(Intent.EXTRA_TITLE, fileName.replaceAll("[^a-zA-Z0-9._-]", "_"));

        // The picker is started on the UI thread; if it cannot be launched, the call is rejected.
        getActivity().runOnUiThread(() -> {
            try {
                startActivityForResult(call, intent, "savedDocument");
            } catch (Exception error) {
                call.reject("Nije moguće otvoriti izbor mesta za čuvanje.", error);
            }
        });
    }

    @ActivityCallback
    private void savedDocument(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // If the user cancels, the call resolves with saved false and is not rejected.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            JSObject response = new JSObject();
            response.put("saved", false);
            call.resolve(response);
            return;
        }

        Uri uri = result.getData().getData();
        if (uri == null) {
            call.reject("Mesto za čuvanje nije izabrano.");
            return;
        }

        // The base64 is decoded and written on the bridge's executor rather than in this callback.
        bridge.execute(() -> {
            // Mode "wt" truncates the file, so overwriting a longer existing file leaves no old
            // bytes behind.
            try (OutputStream stream = getContext().getContentResolver().openOutputStream(uri, "wt")) {
                if (stream == null) throw new IllegalStateException("Fajl nije dostupan.");
                stream.write(Base64.decode(call.getString("base64", ""), Base64.DEFAULT));
                stream.flush();

                JSObject response = new JSObject();
                response.put("saved", true);
                call.resolve(response);
            } catch (Exception error) {
                call.reject("Fajl nije sačuvan.", error);
            }
        });
    }
}
