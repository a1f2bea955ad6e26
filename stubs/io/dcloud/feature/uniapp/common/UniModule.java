// Stand-in for the uni-app host SDK, which no registry serves: only what ToastPlus uses.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

/** Base of a module: the host sets mUniSDKInstance and forwards its Activity's events. */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityCreate() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
