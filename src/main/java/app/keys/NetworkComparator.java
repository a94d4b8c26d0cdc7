/*
 * Orders Map.Entry values of Network to NetworkCapabilities so sorting puts validated networks
 * first and, among equals, Wi-Fi or Ethernet ahead of other transports.
 */
package app.keys;

import android.net.NetworkCapabilities;

import java.util.Comparator;
import java.util.Map;

// Orders network entries by validation first, then puts
// Wi-Fi and Ethernet before other transports.
public final class NetworkComparator implements Comparator {
    public final AddressFamilyComparator validatedFirst;

    public NetworkComparator(AddressFamilyComparator validatedFirst, NetworkState outer) {
        this.validatedFirst = validatedFirst;
    }

    @Override
    public int compare(Object a, Object b) {
        int decided = validatedFirst.compare(a, b);
        if (decided != 0) return decided;
        // left comes from b, so e.g. Wi-Fi a against cellular b gives false.compareTo(true),
        // negative, putting a first.
        Boolean left = NetworkState.isWifiOrEthernet(
                (NetworkCapabilities) ((Map.Entry) b).getValue());
        Boolean right = NetworkState.isWifiOrEthernet(
                (NetworkCapabilities) ((Map.Entry) a).getValue());
        return left == right ? 0 : left.compareTo(right);
    }
}
