// Stand-in for the uni-app runtime: the host instance that a module reaches through
// mUniSDKInstance, holding the context of the host's page.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
