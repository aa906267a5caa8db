// Stand-in for the uni-app runtime (DCloud's), which no registry serves: only what this plugin calls.
package io.dcloud.feature.uniapp.common;

/**
 * Base of a module that the host loads. The host sets mUniSDKInstance before it calls the module.
 */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
