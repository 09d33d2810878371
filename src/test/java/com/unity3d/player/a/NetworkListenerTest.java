/*
 * Tests that NetworkListener mirrors connectivity into the int field b of the s it was built with.
 * Cellular capabilities are expected to set b to 1 and Wi-Fi to set it to 2, while losing the
 * network or having none available sets it to 0. Callbacks are invoked by hand on the one
 * registered listener.
 */
package com.unity3d.player.a;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkListenerTest {
  @Test
  public void mirrorsConnectivityIntoB() {
    ConnectivityManager connectivity =
        RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    s owner = new s();
    connectivity.registerNetworkCallback(new NetworkRequest.Builder().build(), new NetworkListener(owner));
    // Only one callback was registered, so the first one the shadow returns is the listener under
    // test.
    ConnectivityManager.NetworkCallback listener = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
    int[][] cases = {{NetworkCapabilities.TRANSPORT_CELLULAR, 1}, {NetworkCapabilities.TRANSPORT_WIFI, 2}};
    for (int[] transport : cases) {
      NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
      shadowOf(capabilities).addTransportType(transport[0]);
      listener.onCapabilitiesChanged(ShadowNetwork.newInstance(1), capabilities);
      assertEquals(transport[1], owner.b);
      listener.onLost(ShadowNetwork.newInstance(1));
      assertEquals(0, owner.b);
    }
    // b is set to 1 first so that the reset done by onUnavailable can be seen.
    owner.b = 1;
    listener.onUnavailable();
    assertEquals(0, owner.b);
  }
}
