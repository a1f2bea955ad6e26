// Replacement for the printer library net.posprinter, which no registry serves: own code, only the members ToastPlus calls.
package net.posprinter.posprinterface;

import java.util.List;

/** Builds the commands of one send task; the binder sends them in list order. */
public interface ProcessData {
    List<byte[]> processDataBeforeSend();
}
