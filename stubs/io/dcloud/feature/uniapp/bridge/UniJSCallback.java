// Stand-in for the uni-app runtime (DCloud's), which no registry serves: only what this plugin calls.
package io.dcloud.feature.uniapp.bridge;

/**
 * Hands a result to the page's JS: invoke once, invokeAndKeepAlive for a callback that stays.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
