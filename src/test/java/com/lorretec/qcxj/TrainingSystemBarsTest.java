/*
 * Tests that setImmersive(true) adds the hide-navigation, fullscreen and sticky flags to the decor
 * view's existing flags, and that setImmersive(false) puts back the flags seen before immersive
 * mode began.
 */
package com.lorretec.qcxj;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrainingSystemBarsTest {
  private static final int IMMERSIVE =
      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

  @Test
  public void immersiveAddsFlagsAndRestoresThoseFromBefore() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    View decor = activity.getWindow().getDecorView();
    // Leaving immersive mode before ever entering it leaves the flags at 0.
    TrainingSystemBars.setImmersive(activity, false);
    assertEquals(0, decor.getSystemUiVisibility());
    decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    TrainingSystemBars.setImmersive(activity, true);
    assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | IMMERSIVE, decor.getSystemUiVisibility());
    decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    // A second enter while already immersive keeps the flags saved by the first, so leaving
    // restores LAYOUT_STABLE and drops LOW_PROFILE.
    TrainingSystemBars.setImmersive(activity, true);
    TrainingSystemBars.setImmersive(activity, false);
    assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.getSystemUiVisibility());
  }
}
