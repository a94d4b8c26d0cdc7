package app.keys;

import android.net.VpnService;

// Marks the VPN network as unmetered.
public abstract class VpnBuilders {
    /**
     * setMetered exists only from API 29; call this only on such devices.
     */
    public static void disableMetering(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
