/*
 * Keeps the latest capabilities and link properties of each network and ranks them to pick a
 * primary network: validated first, then Wi-Fi or Ethernet. NetworkWatcher fills both maps from
 * system callbacks and calls notifyChange after each update; notifyChange compares the primary
 * network and its addresses with the last seen text and calls the engine's kick only when that
 * text changes while session is set. findPrimaryNetwork also feeds the diagnostics network check
 * and networksJson, which lists the Wi-Fi and Ethernet networks as JSON.
 */
package app.keys;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.lornelor.app.ImperialApp;
import com.lornelor.core.imperial.Imperial;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Tracks the device's networks and kicks the engine when the primary
// network or its addresses change.
public final class NetworkState {

    // Checked before kicking the engine; volatile so the callback threads
    // read it without locking.
    public volatile NetworkPolicy session;

    public final ConnectivityManager connectivity;
    /**
     * Network to NetworkCapabilities; callback threads write it while bridge executor threads read
     * it for reports, hence the concurrent map.
     */
    public final ConcurrentHashMap capabilitiesByNetwork;
    /**
     * Network to LinkProperties; a network can be in capabilitiesByNetwork before it has an entry
     * here, and readers allow for that.
     */
    public final ConcurrentHashMap linkPropertiesByNetwork;
    // The primary network and its addresses as last seen, so repeated
    // callbacks for the same state don't kick the engine again.
    public String lastState;
    public NetworkState(ImperialApp app) {
        connectivity = app.getSystemService(ConnectivityManager.class);
        capabilitiesByNetwork = new ConcurrentHashMap();
        linkPropertiesByNetwork = new ConcurrentHashMap();
    }

    // Called from the network callbacks; synchronized so the duplicate
    // check and the kick don't race between callback threads.
    public static final void notifyChange(NetworkState state) {
        synchronized (state) {
            Network network = state.findPrimaryNetwork();
            // tuple stays null when there is no primary network, so losing the last network
            // updates lastState but never kicks.
            String tuple = null;
            if (network != null) {
                String key = network.toString();
                LinkProperties props = (LinkProperties) state.linkPropertiesByNetwork.get(network);
                if (props != null) {
                    List<LinkAddress> addrs = props.getLinkAddresses();
                    if (addrs != null) {
                        tuple = CollectionsKt.joinToString(addrs, ", ", "", "", -1, "...", null);
                    }
                }
                // With no link properties yet this gives e.g. "100null", so the addresses arriving
                // later still count as a change.
                tuple = key + tuple;
            }
            // Since lastState starts null, the first callback that finds a primary network always
            // counts as a change.
            if (!Intrinsics.areEqual(tuple, state.lastState)) {
                state.lastState = tuple;
                // lastState moves on even when no session is set, so setting one later waits for
                // the next real change before a kick.
                if (network != null && state.session != null) {
                    Imperial.kick();
                }
            }
        }
    }

    public static boolean isWifiOrEthernet(NetworkCapabilities nc) {
        return nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    public Network findPrimaryNetwork() {
        // Sorts the known networks by preference and takes the first.
        Collection candidates = capabilitiesByNetwork.entrySet();
        Intrinsics.checkNotNullExpressionValue(candidates, "<get-entries>(...)");
        AddressFamilyComparator compareReachability = new AddressFamilyComparator(0);
        NetworkComparator comparator = new NetworkComparator(compareReachability, this);
        List byPrecedence;
        // Only two or more networks are sorted; with one, it is primary whatever its state, and an
        // empty map gives null.
        if (candidates.size() <= 1) {
            int size = candidates.size();
            if (size != 0) {
                if (size != 1) {
                    byPrecedence = new ArrayList<>(candidates);
                } else {
                    byPrecedence = Collections.singletonList(candidates instanceof List ? ((List) candidates).get(0)
                            : candidates.iterator().next());
                    Intrinsics.checkNotNullExpressionValue(byPrecedence, "singletonList(...)");
                }
            } else {
                byPrecedence = EmptyList.INSTANCE;
            }
        } else {
            // Sorting a copy leaves the live map untouched; Arrays.sort on objects is stable, so
            // equally ranked networks keep iteration order. E.g. validated cellular beats
            // unvalidated Wi-Fi, and between two validated networks Wi-Fi wins.
            Object[] sorted = candidates.toArray(new Object[0]);
            Intrinsics.checkNotNullParameter(sorted, "<this>");
            if (sorted.length > 1) {
                Arrays.sort(sorted, comparator);
            }
            byPrecedence = Arrays.asList(sorted);
            Intrinsics.checkNotNullExpressionValue(byPrecedence, "asList(...)");
        }
        Map.Entry best = (Map.Entry) (byPrecedence.isEmpty() ? null : byPrecedence.get(0));
        return best == null ? null : (Network) best.getKey();
    }

    // Lists the Wi-Fi and Ethernet networks with their address prefixes,
    // marking the primary one. A %scope suffix is cut from addresses.
    public String networksJson() throws JSONException {
        // primary is chosen from every network, so when it is cellular no listed entry is marked
        // primary.
        Network primary = findPrimaryNetwork();
        JSONArray arr = new JSONArray();
        Set pairs = capabilitiesByNetwork.entrySet();
        for (Object element : pairs) {
            Network network = (Network) ((Map.Entry) element).getKey();
            NetworkCapabilities nc = (NetworkCapabilities) ((Map.Entry) element).getValue();
            if (!isWifiOrEthernet(nc)) continue;
            JSONArray prefixes = new JSONArray();
            LinkProperties props = (LinkProperties) linkPropertiesByNetwork.get(network);
            if (props != null) {
                Iterable addrs = props.getLinkAddresses();
                if (addrs != null) {
                    for (Object item : addrs) {
                        LinkAddress la = (LinkAddress) item;
                        InetAddress address = la.getAddress();
                        Intrinsics.checkNotNullExpressionValue(address, "getAddress(...)");
                        String host = address.getHostAddress();
                        if (host == null) continue;
                        // E.g. a link-local "fe80::1%wlan0" becomes "fe80::1" and is listed as
                        // "fe80::1/64".
                        int pct = host.indexOf('%');
                        if (pct != -1) {
                            host = host.substring(0, pct);
                            Intrinsics.checkNotNullExpressionValue(host, "substring(...)");
                        }
                        prefixes.put(host + '/' + la.getPrefixLength());
                    }
                }
            }
            // A network reporting both Wi-Fi and Ethernet is named Wi-Fi; wireless is true only
            // for Wi-Fi.
            arr.put(new JSONObject().put("name", nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            ? "Wi-Fi" : "Ethernet")
                    .put("wireless", nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    .put("primary", Intrinsics.areEqual(network, primary))
                    .put("prefixes", prefixes));
        }
        String json = arr.toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        return json;
    }

}
