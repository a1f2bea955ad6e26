// Stand-in for the uni-app host SDK, which no registry serves: only what ToastPlus uses.
package io.dcloud.feature.uniapp;

import android.content.Context;

/** The host's page instance; the host hands it to each module it creates. */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    /** The host Activity. */
    public Context getContext() {
        return context;
    }
}
