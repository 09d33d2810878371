/*
 * Mirrors connectivity callbacks into the owner's b field. A capabilities change writes 1 when the
 * network has a cellular transport and 2 for any other transport, and an unavailable or lost network
 * writes 0.
 */
package com.unity3d.player.a;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkListener extends ConnectivityManager.NetworkCallback {
    /**
     * Object whose b field every callback overwrites; whichever callback fired last decides the
     * value.
     */
    public final s owner;

    public NetworkListener(s owner) {
        this.owner = owner;
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            this.owner.b = 1;
        } else {
            this.owner.b = 2;
        }
    }

    @Override
    public final void onUnavailable() {
        super.onUnavailable();
        this.owner.b = 0;
    }

    @Override
    public final void onLost(Network network) {
        super.onLost(network);
        this.owner.b = 0;
    }
}
