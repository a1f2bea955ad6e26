// Replacement for the printer library net.posprinter, which no registry serves: own code, only the members ToastPlus calls.
package net.posprinter.posprinterface;

/** The outcome of one task of the printer binder. */
public interface TaskCallback {
    void OnSucceed();

    void OnFailed();
}
