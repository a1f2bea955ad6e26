// Replacement for the printer library net.posprinter, which no registry serves: own code, only the members ToastPlus calls.
package net.posprinter.posprinterface;

/** Told when the connection to the printer is lost. */
public interface StatusCallBack {
    void onDsiconnect();
}
