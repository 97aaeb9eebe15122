// Stand-in for the uni-app runtime: the base of a native plug-in module; the host sets mUniSDKInstance.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
