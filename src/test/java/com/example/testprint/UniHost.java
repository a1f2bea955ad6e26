/*
 * Plays the host side for ToastPlus under Robolectric. The constructor gives the module its SDK
 * instance and makes bindService to PosprinterService connect to that service's real binder. It
 * also points the shared Bluetooth socket's output into a pipe. call finds a public method by name
 * through reflection, builds its arguments from their types, runs it on the thread the host would
 * use, and then drains the main looper. Every callback records into the one answers list. Tests
 * drive the radio (enabled, bonded, found), tap dialog views, and drain the printed bytes between
 * steps.
 */
package com.example.testprint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import net.posprinter.service.PosprinterService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The uni-app host's part, under Robolectric: an Activity, the module made with its no-argument
 * constructor and handed its SDK instance, PosprinterService's binder registered for bindService,
 * and Robolectric's Bluetooth shadows as the radio and the printer.
 */
class UniHost {
    /**
     * setup() takes the activity through create, start and resume, so dialogs can show on it.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final ToastPlus module = new ToastPlus();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /** What call returns for a void method. */
    static final Object NOTHING = new Object();
    /** Every value that a callback received, in order. */
    final List<Object> answers = new ArrayList<>();
    /**
     * The pipe's buffer is 4 MiB (1 << 22 bytes). Bytes are read only after a call returns, so one
     * call's whole output must fit in it, or the writer waits.
     */
    private final PipedInputStream printer = new PipedInputStream(1 << 22);
    /** Robolectric hands every device the same socket: the printer's end of it. */
    final BluetoothSocket socket;

    UniHost() throws IOException {
        module.mUniSDKInstance = new UniSDKInstance(activity);
        // bindService from the module is answered with this binder once the looper runs, which
        // delivers its ServiceConnection callback.
        IBinder binder = Robolectric.buildService(PosprinterService.class).create().get().onBind(new Intent());
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, PosprinterService.class), binder);
        // The UUID is the standard Serial Port Profile UUID for RFCOMM.
        socket = adapter.getRemoteDevice("00:00:00:00:00:00")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).setOutputStream(new PipedOutputStream(printer));
    }

    /**
     * Calls a @UniJSMethod as JavaScript does, with a JSON object or a string, or a public helper as a
     * Java caller does; returns its return value, or NOTHING.
     */
    Object call(String name, Object args) throws Exception {
        // The first method of that name in getMethods order is called, so overloads are not told
        // apart. Inherited public methods such as onActivityCreate are found too.
        for (Method method : ToastPlus.class.getMethods()) {
            if (method.getName().equals(name)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Each callback parameter gets a fresh callback, with its own once-only flag.
                    if (types[i] == UniJSCallback.class) {
                        values[i] = callback();
                    } else if (types[i] == JSONObject.class) {
                        // A string argument is parsed, so "{}" becomes an empty object.
                        values[i] = args instanceof JSONObject ? args : JSONObject.parseObject(String.valueOf(args));
                    } else {
                        // Every other parameter receives a String. This fits methods that take,
                        // for example, a MAC address.
                        values[i] = args == null ? null : String.valueOf(args);
                    }
                }
                // The host runs a method marked uiThread=false on its JavaScript thread.
                UniJSMethod mark = method.getAnnotation(UniJSMethod.class);
                // A FutureTask lets both thread paths be awaited the same way. An exception in the
                // method comes out of get() wrapped in an ExecutionException.
                FutureTask<Object> task = new FutureTask<>(() -> method.invoke(module, values));
                if (mark != null && !mark.uiThread()) {
                    new Thread(task).start();
                } else {
                    task.run();
                }
                // get() blocks until the JavaScript-thread run ends, so call always returns after
                // the method has finished.
                Object result = task.get();
                // Idling afterwards runs the work the method posted to the main thread, such as
                // dialogs and callbacks, before the caller looks.
                idle();
                return method.getReturnType() == void.class ? NOTHING : result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A JavaScript callback whose answers go to answers; as in the host, it is dropped once used. */
    UniJSCallback callback() {
        return new UniJSCallback() {
            // The flag is per callback. invoke is synchronized because a method may answer from
            // the JavaScript thread and from the main thread.
            private boolean used;

            public synchronized void invoke(Object data) {
                if (!used) {
                    used = true;
                    answers.add(data);
                }
            }

            // A keep-alive answer is recorded every time and does not mark the callback as used.
            public void invokeAndKeepAlive(Object data) {
                answers.add(data);
            }
        };
    }

    /** Binds the print service and connects to mac; the answers of both calls are dropped. */
    void connect(String mac) throws Exception {
        call("serviceConnection", null);
        call("lianjie", mac);
        // Clearing the answers leaves only those of the steps that follow.
        answers.clear();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void bluetooth(boolean on) {
        shadowOf(adapter).setEnabled(on);
    }

    void bonded(String name, String mac) {
        // The bonded set is rebuilt as a copy plus the new device. A HashSet keeps one device per
        // address, since BluetoothDevice equality compares addresses.
        Set<BluetoothDevice> devices = new HashSet<>(adapter.getBondedDevices());
        devices.add(device(name, mac));
        shadowOf(adapter).setBondedDevices(devices);
    }

    /** A device that the scan finds: the radio's ACTION_FOUND broadcast. */
    void found(String name, String mac) {
        // The broadcast goes through the activity to any registered receiver, such as a
        // DeviceReceiver. idle() then delivers it.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device(name, mac)));
        idle();
    }

    private BluetoothDevice device(String name, String mac) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /** The dialog on screen, or null. */
    AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts. Once it is dismissed this gives null, even if an earlier
        // dialog is still showing.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The user taps a view of the dialog by its id name, or a list's row when row is given. */
    void tap(String id, Integer row) {
        // A dialog must be on screen. The id name is resolved in the app's package, so "listView2"
        // maps to R.id.listView2.
        View view = dialog().findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
        if (row == null) {
            view.performClick();
        } else {
            ((ListView) view).performItemClick(null, row, row);
        }
        idle();
    }

    /** The bytes that the printer received since the last look. */
    byte[] printed() throws IOException {
        byte[] bytes = new byte[printer.available()];
        // When nothing is waiting, available() is 0 and a read of length 0 returns at once, giving
        // an empty array without blocking.
        printer.read(bytes, 0, bytes.length);
        return bytes;
    }
}
