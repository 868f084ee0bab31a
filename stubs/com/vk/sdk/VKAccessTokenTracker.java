// Stand-in for the VK SDK's token tracker: told when a login makes a new token current, or a logout clears it.
package com.vk.sdk;

import java.util.ArrayList;
import java.util.List;

public abstract class VKAccessTokenTracker {
    static final List<VKAccessTokenTracker> sTrackers = new ArrayList<VKAccessTokenTracker>();

    public void startTracking() {
        sTrackers.add(this);
    }

    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);
}
