/*
 * Replays a JSON script of host actions against ToastPlus and prints a transcript to stdout. One
 * UniHost lives for the whole script, so callbacks, dialogs, Bluetooth state and printer bytes
 * carry over from one entry to the next. After each entry the main looper is drained. Then report
 * prints and clears the callback answers, prints the dialog on screen and its lists and images,
 * prints any activity started for a result, and prints the bytes the printer received since the
 * last report, made readable.
 */
package com.example.testprint;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the module as the uni-app host does and runs the JavaScript calls of the JSON file named by
 * -Dcalls (README: "Start"). Each entry is one of:
 * {"call": method, "args": object or string} (a @UniJSMethod, onActivityCreate or a public helper),
 * {"call": "onActivityResult", "requestCode": n, "resultCode": n, "extras": {...}},
 * {"bluetooth": true or false}, {"bonded": [{"name", "mac"}]}, {"found": {"name", "mac"}},
 * {"tap": view id, "row": n (for a list)}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private UniHost host;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        host = new UniHost();
        // The file's top level must be a JSON array, or the cast fails. OrderedField keeps each
        // object's keys in file order, so the echoed entries and the extras loop follow the file.
        JSONArray entries = (JSONArray) JSON.parse(
                new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), "UTF-8"), Feature.OrderedField);
        for (int i = 0; i < entries.size(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            System.out.println("> " + entry.toJSONString());
            run(entry);
            // Draining the looper lets posted UI work and broadcasts finish before report looks at
            // the state.
            host.idle();
            report();
        }
    }

    private void run(JSONObject entry) throws Exception {
        String call = entry.getString("call");
        // This entry is handled apart from the other calls because host.call can only pass
        // callbacks, JSON objects or strings, never an Intent.
        if ("onActivityResult".equals(call)) {
            Intent data = new Intent();
            JSONObject extras = entry.getJSONObject("extras");
            if (extras != null) {
                // Every extra is put as a string, so {"n": 5} gives the extra "n" the value "5".
                extras.forEach((key, value) -> data.putExtra(key, String.valueOf(value)));
            }
            // getIntValue gives 0 for a missing code.
            host.module.onActivityResult(entry.getIntValue("requestCode"), entry.getIntValue("resultCode"), data);
        } else if (call != null) {
            Object result = host.call(call, entry.get("args"));
            // A Bitmap is printed as its size, such as "bitmap 64x48".
            if (result instanceof Bitmap) {
                result = "bitmap " + ((Bitmap) result).getWidth() + "x" + ((Bitmap) result).getHeight();
            }
            // The check compares by identity, so void methods print nothing, while a method that
            // returns null prints "returned: null".
            if (result != UniHost.NOTHING) {
                System.out.println("returned: " + result);
            }
        } else if (entry.containsKey("bluetooth")) {
            host.bluetooth(entry.getBooleanValue("bluetooth"));
        } else if (entry.containsKey("bonded")) {
            JSONArray devices = entry.getJSONArray("bonded");
            for (int i = 0; i < devices.size(); i++) {
                host.bonded(devices.getJSONObject(i).getString("name"), devices.getJSONObject(i).getString("mac"));
            }
        } else if (entry.containsKey("found")) {
            host.found(entry.getJSONObject("found").getString("name"), entry.getJSONObject("found").getString("mac"));
        } else if (entry.containsKey("tap")) {
            // Without "row", getInteger gives null and the view itself is clicked.
            host.tap(entry.getString("tap"), entry.getInteger("row"));
        }
    }

    private void report() throws Exception {
        for (Object answer : host.answers) {
            System.out.println("callback: " + answer);
        }
        // Clearing the answers makes each answer print once, under the entry that caused it.
        host.answers.clear();
        AlertDialog dialog = host.dialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle());
            describe(dialog.getWindow().getDecorView());
        }
        // Taking the next started activity consumes it, so each start is reported once.
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        if (started != null) {
            System.out.println("activity started for result " + started.requestCode + ": " + started.intent.getAction());
        }
        // printed() drains the pipe, so only the bytes of this entry appear.
        byte[] printed = host.printed();
        if (printed.length > 0) {
            System.out.println("printer received " + printed.length + " bytes:\n" + readable(printed));
        }
    }

    /** The lists (their rows, and whether they show) and images of a dialog. */
    private void describe(View view) {
        // ListView is checked before ViewGroup because it is one. Its rows are read from the
        // adapter rather than from child views.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            System.out.println("  list " + view.getResources().getResourceEntryName(view.getId())
                    + (list.isShown() ? "" : " (hidden)") + ":");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // The newline inside a row becomes " | ", so "Other\nAA:BB:CC:DD:EE:01" prints on
                // one line.
                System.out.println("    " + i + ": " + String.valueOf(list.getAdapter().getItem(i)).replace("\n", " | "));
            }
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            Drawable image = ((ImageView) view).getDrawable();
            System.out.println("  image: " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Text as text (GBK, as the commands are sent), other bytes as \xHH, long binary runs cut. */
    static String readable(byte[] bytes) {
        // With REPORT, a byte pair that is not valid GBK throws, and the catch below treats it as
        // binary rather than letting it become a replacement character.
        CharsetDecoder gbk = Charset.forName("GBK").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        StringBuilder out = new StringBuilder();
        // binary counts consecutive bytes that are not text.
        int binary = 0;
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            String text = null;
            if (b >= 0x20 && b < 0x7F || b == '\r' || b == '\n') {
                // CR is dropped and LF kept, so the "\r\n" ending of each command shows as a
                // single line break.
                text = b == '\r' ? "" : String.valueOf((char) b);
            } else if (i + 1 < bytes.length && b >= 0x81) {
                try {
                    String pair = gbk.decode(ByteBuffer.wrap(bytes, i, 2)).toString();
                    if (!Character.isISOControl(pair.charAt(0)) && Character.isDefined(pair.charAt(0))) {
                        text = pair;
                        // This skips the pair's second byte, which has already been shown.
                        i++;
                    }
                } catch (Exception e) {
                    // not text
                }
            }
            if (text == null) {
                // Only the first 16 bytes of a run are shown as \xHH; the rest are only counted.
                if (binary++ < 16) {
                    out.append(String.format("\\x%02X", b));
                }
                continue;
            }
            // A run of 20 binary bytes shows 16 escapes followed by "...(20 bytes)". A run of 16
            // or fewer gets no marker.
            if (binary > 16) {
                out.append("...(").append(binary).append(" bytes)");
            }
            binary = 0;
            out.append(text);
        }
        // A binary run that reaches the end of the data is closed here.
        if (binary > 16) {
            out.append("...(").append(binary).append(" bytes)");
        }
        return out.toString();
    }
}
