// Replacement for the printer library net.posprinter, which no registry serves: own code, only the members ToastPlus calls.
package net.posprinter.posprinterface;

import android.content.Context;

/** What PosprinterService's binder does: one printer port at a time. */
public interface IMyBinder {
    void ConnectBtPort(String mac, Context context, TaskCallback callback, StatusCallBack statusCallBack);

    void WriteSendData(TaskCallback callback, ProcessData processData);

    void DisconnectCurrentPort(TaskCallback callback);
}
