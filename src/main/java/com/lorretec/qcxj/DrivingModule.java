/*
 * Exposes two uni-app JavaScript methods, one that checks device support and one that opens the
 * road simulator. startDriving first calls isSupported, then copies the caller's options into two
 * JSON strings, a launch intent and a launch config, and hands both to RoadSimulatorHost.open with
 * the current activity.
 */
package com.lorretec.qcxj;

import android.app.Activity;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.road.simulator.bridge.RoadSimulatorHost;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;

public class DrivingModule extends UniModule {
  @UniJSMethod(uiThread = false)
  public boolean isSupported() {
    // All three conditions must hold: Android 8.0 (API 26) or later, a 64-bit process, and
    // arm64-v8a among the 64-bit ABIs.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && android.os.Process.is64Bit()
        && Arrays.asList(Build.SUPPORTED_64_BIT_ABIS).contains("arm64-v8a");
  }

  @UniJSMethod(uiThread = true)
  public void startDriving(JSONObject options, UniJSCallback callback) {
    try {
      if (!isSupported()) {
        throw new IllegalStateException("当前设备不支持 3D 练车");
      }

      // Round-trips through a JSON string to turn the fastjson object into an org.json object;
      // optString then yields an empty string for any missing key.
      org.json.JSONObject input = new org.json.JSONObject(options.toJSONString());
      org.json.JSONObject userInfo = new org.json.JSONObject();
      for (String key : new String[] {"userId", "displayName", "avatarUrl"}) {
        userInfo.put(key, input.optString(key));
      }
      // Any carType containing C2, such as "C2 manual", maps to C2; everything else, including a
      // missing value, maps to C1.
      userInfo.put("licenseType", input.optString("carType").contains("C2") ? "C2" : "C1");
      // One vip object serves both subject2 and subject3 below, so the two entries always match.
      org.json.JSONObject vip =
          new org.json.JSONObject()
              .put("isVip", input.optBoolean("isVip"))
              .put("expiresAt", input.optString("vipExpireText"));
      org.json.JSONObject launchConfig =
          new org.json.JSONObject()
              .put("allowedSubjects", new JSONArray("[2,3]"))
              .put("useProjectCatalog", false)
              .put("adsEnabled", false)
              .put("userInfo", userInfo)
              .put("vipInfo", new org.json.JSONObject().put("subject2", vip).put("subject3", vip));
      for (String key : new String[] {"remoteBaseUrl", "mediaBaseUrl", "contentVersion"}) {
        launchConfig.put(key, input.optString(key));
      }
      // getInt throws when subject is absent or not numeric, which lands in the catch below; the
      // random requestId differs on every launch.
      org.json.JSONObject launchIntent =
          new org.json.JSONObject()
              .put("version", 1)
              .put("command", "menu")
              .put("requestId", UUID.randomUUID().toString())
              .put("payload", new org.json.JSONObject().put("subject", input.getInt("subject")));
      RoadSimulatorHost.open(
          (Activity) mUniSDKInstance.getContext(),
          launchIntent.toString(),
          launchConfig.toString());
    } catch (Exception exception) {
      // The callback is invoked only here, with the exception message; a successful open sends no
      // event.
      JSONObject event = new JSONObject();
      event.put("event", "error");
      event.put("message", exception.getMessage());
      callback.invoke(event);
    }
  }
}
