package app.keys;

import android.net.NetworkCapabilities;

import java.net.Inet4Address;
import java.util.Comparator;
import java.util.Map;

// Mode 0 puts networks with validated internet access first; any other
// mode puts IPv4 addresses before the rest.
public final class AddressFamilyComparator implements Comparator {
    /**
     * Mode 0 expects Map.Entry values holding NetworkCapabilities; any other mode expects
     * InetAddress.
     */
    public final int mode;

    public AddressFamilyComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (mode) {
            case 0: {
                // Map.Entry<Network, NetworkCapabilities>, validated first.
                Boolean left = ((NetworkCapabilities) ((Map.Entry) b).getValue()).hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                Boolean right = ((NetworkCapabilities) ((Map.Entry) a).getValue()).hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                return left == right ? 0 : left.compareTo(right);
            }
            default: {
                // InetAddress, IPv4 first.
                Boolean left = b instanceof Inet4Address;
                Boolean right = a instanceof Inet4Address;
                return left == right ? 0 : left.compareTo(right);
            }
        }
    }
}
