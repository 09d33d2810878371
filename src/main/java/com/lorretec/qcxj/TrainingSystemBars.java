/*
 * Toggles immersive full-screen on an activity's decor view from the UI thread. It remembers the
 * view's flags before the first enable so that a later disable can restore them.
 */
package com.lorretec.qcxj;

import android.app.Activity;
import android.view.View;

import java.util.WeakHashMap;

public final class TrainingSystemBars {
  /**
   * Weak keys let a discarded decor view drop out of the map.
   */
  private static final WeakHashMap<View, Integer> previousFlags = new WeakHashMap<>();

  public static void setImmersive(Activity activity, boolean immersive) {
    activity.runOnUiThread(
        () -> {
          View decorView = activity.getWindow().getDecorView();
          if (immersive) {
            int previous = decorView.getSystemUiVisibility();
            // Repeated enables keep the first saved flags, so disabling restores the state from
            // before immersion began.
            if (!previousFlags.containsKey(decorView)) {
              previousFlags.put(decorView, previous);
            }
            decorView.setSystemUiVisibility(
                previous
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            return;
          }
          // Disabling without a saved entry changes nothing.
          Integer previous = previousFlags.remove(decorView);
          if (previous != null) {
            decorView.setSystemUiVisibility(previous);
          }
        });
  }
}
