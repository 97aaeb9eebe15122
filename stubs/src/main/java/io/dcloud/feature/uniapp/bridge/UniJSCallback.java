// Stand-in for the uni-app runtime: a JavaScript callback, handed in by the host.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Delivers a result once; the callback is released afterwards. */
    void invoke(Object data);

    /** Delivers a result and keeps the callback for further results. */
    void invokeAndKeepAlive(Object data);
}
