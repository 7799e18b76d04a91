// Stand-in for the uni-app runtime, which loads this plug-in and which no registry serves: only
// what the module calls. The host (here HostExample) creates the module and hands it its instance.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
