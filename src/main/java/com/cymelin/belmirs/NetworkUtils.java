package com.cymelin.belmirs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device is on a network.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** True while a network interface other than loopback is up. */
    static boolean isAvailable() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}
