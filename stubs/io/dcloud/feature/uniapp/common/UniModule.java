/*
 * Stand-in for the uni-app runtime's module base class: the runtime sets the SDK instance and
 * forwards the Activity's results.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
  public UniSDKInstance mUniSDKInstance;

  public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
