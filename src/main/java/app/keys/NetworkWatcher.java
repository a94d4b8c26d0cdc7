/*
 * Receives connectivity callbacks, records each network's latest capabilities and link properties
 * in the shared NetworkState maps, removes both when a network is lost, and then calls
 * notifyChange so the primary network is re-evaluated.
 */
package app.keys;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import kotlin.jvm.internal.Intrinsics;

// Keeps NetworkState's maps up to date and has it re-check the primary
// network after each change.
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final NetworkState owner;

    public NetworkWatcher(NetworkState owner) {
        this.owner = owner;
    }

    @Override
    public void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        // Both entries are removed before notifyChange, so the lost network can no longer be
        // chosen as primary.
        owner.capabilitiesByNetwork.remove(network);
        owner.linkPropertiesByNetwork.remove(network);
        NetworkState.notifyChange(owner);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities nc) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(nc, "nc");
        // Each callback stores the newest object, replacing the previous one for that network.
        owner.capabilitiesByNetwork.put(network, nc);
        NetworkState.notifyChange(owner);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties lp) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(lp, "lp");
        owner.linkPropertiesByNetwork.put(network, lp);
        NetworkState.notifyChange(owner);
    }

}
