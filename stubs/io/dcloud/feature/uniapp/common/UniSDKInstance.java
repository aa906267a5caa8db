// Stand-in for the uni-app runtime (DCloud's), which no registry serves: only what this plugin calls.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

/**
 * The page instance that the host hands a module, holding the Context the host gave it.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
