/*
 * Stand-in for the VPN engine. The real engine is a native library that no registry serves;
 * this one keeps the engine's state in memory and moves no traffic.
 */
package com.lornelor.core.imperial;

import org.json.JSONException;
import org.json.JSONObject;

public final class Imperial {
    private static String server;
    private static String profile;
    private static boolean up;
    private static int kicks;

    // connect takes params as the profile; status answers the state. Answers are JSON text.
    public static synchronized String call(String method, String params) throws JSONException {
        switch (method) {
            case "connect":
                if (params.isEmpty()) throw new IllegalArgumentException("no profile given");
                profile = params;
                up = true;
                return state();
            case "status":
                return state();
            default:
                throw new IllegalArgumentException("unknown method: " + method);
        }
    }

    public static synchronized void setServer(String name) {
        if (name.isEmpty()) throw new IllegalArgumentException("no server given");
        server = name;
    }

    // The VPN permission was taken away: the tunnel is down.
    public static synchronized void revoked() {
        up = false;
    }

    // Brings the recorded profile back up; false when there is none.
    public static synchronized boolean resume() {
        if (profile == null) return false;
        up = true;
        return true;
    }

    // Connects to the recorded server; false when none is set.
    public static synchronized boolean connectDefault() {
        if (server == null) return false;
        profile = server;
        up = true;
        return true;
    }

    // The network changed: the engine re-checks its tunnel.
    public static synchronized void kick() {
        kicks++;
    }

    private static String state() throws JSONException {
        return new JSONObject().put("server", JSONObject.wrap(server))
                .put("profile", JSONObject.wrap(profile))
                .put("up", up)
                .put("kicks", kicks)
                .toString();
    }
}
