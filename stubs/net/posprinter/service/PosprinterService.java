// Replacement for the printer library net.posprinter, which no registry serves: own code, only the members ToastPlus calls.
package net.posprinter.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.StatusCallBack;
import net.posprinter.posprinterface.TaskCallback;

/** Bound service whose binder talks to a Bluetooth printer over an RFCOMM serial-port socket. */
public class PosprinterService extends Service {
    /** The Bluetooth serial port profile. */
    static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final IBinder binder = new PrinterBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Runs each task on the caller's thread and reports through its TaskCallback. */
    public static class PrinterBinder extends Binder implements IMyBinder {
        private BluetoothSocket socket;
        private StatusCallBack statusCallBack;

        @Override
        public void ConnectBtPort(String mac, Context context, TaskCallback callback, StatusCallBack statusCallBack) {
            try {
                BluetoothSocket port = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                        .createRfcommSocketToServiceRecord(SPP);
                port.connect();
                socket = port;
                this.statusCallBack = statusCallBack;
            } catch (IOException | IllegalArgumentException e) {
                callback.OnFailed();
                return;
            }
            callback.OnSucceed();
        }

        @Override
        public void WriteSendData(TaskCallback callback, ProcessData processData) {
            if (socket == null) {
                callback.OnFailed();
                return;
            }
            try {
                List<byte[]> data = processData.processDataBeforeSend();
                OutputStream out = socket.getOutputStream();
                for (byte[] command : data) {
                    out.write(command);
                }
                out.flush();
            } catch (IOException e) {
                // The port is gone: drop it and tell the owner of the connection.
                socket = null;
                statusCallBack.onDsiconnect();
                callback.OnFailed();
                return;
            } catch (RuntimeException e) {
                // The commands could not be built.
                callback.OnFailed();
                return;
            }
            callback.OnSucceed();
        }

        @Override
        public void DisconnectCurrentPort(TaskCallback callback) {
            if (socket == null) {
                callback.OnFailed();
                return;
            }
            try {
                socket.close();
            } catch (IOException e) {
                callback.OnFailed();
                return;
            }
            socket = null;
            callback.OnSucceed();
        }
    }
}
