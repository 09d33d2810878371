/*
 * Stand-in for the road simulator (a Unity game): starts an Activity intent that carries the two
 * JSON strings as extras, and nothing else.
 */
package com.road.simulator.bridge;

import android.app.Activity;
import android.content.Intent;

public final class RoadSimulatorHost {
  private RoadSimulatorHost() {}

  public static void open(Activity activity, String launchIntent, String launchConfig) {
    activity.startActivity(
        new Intent("com.road.simulator.OPEN")
            .putExtra("launchIntent", launchIntent)
            .putExtra("launchConfig", launchConfig));
  }
}
