// Stand-in for the uni-app host SDK, which no registry serves: only what ToastPlus uses.
package io.dcloud.feature.uniapp.bridge;

/** A JavaScript callback; the host hands it in with each call. */
public interface UniJSCallback {
    /** Answers once; the host then drops the callback. */
    void invoke(Object data);

    /** Answers and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
