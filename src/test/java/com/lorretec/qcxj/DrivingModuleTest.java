/*
 * Tests that DrivingModule starts the simulator only on arm64 devices and only with a numeric
 * subject, and that it packs the options into two JSON string extras on the started Intent. Each
 * test starts with an empty reply queue, a fresh Activity, a module wired to that Activity and an
 * arm64-v8a ABI list, so isSupported begins true. Options go in as fastjson objects, while the
 * extras are read back with org.json. Each outcome is judged by which Activity, if any, was
 * started and what reached the shared callback queue.
 */
package com.lorretec.qcxj;

import static com.lorretec.qcxj.HostExample.callback;
import static com.lorretec.qcxj.HostExample.replies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DrivingModuleTest {
  private Activity activity;
  private DrivingModule module;

  @Before
  public void setUp() {
    // The queue is static and shared with the other test classes, so leftover replies would be
    // taken as this test's.
    replies.clear();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    module = HostExample.load(new DrivingModule(), activity);
    HostExample.arm64();
  }

  /**
   * Returns null when startDriving started no Activity, which the error test relies on.
   */
  private Intent launch(String options) {
    module.startDriving(JSONObject.parseObject(options), callback);
    return shadowOf(activity).getNextStartedActivity();
  }

  private static org.json.JSONObject extra(Intent intent, String name) throws JSONException {
    return new org.json.JSONObject(intent.getStringExtra(name));
  }

  @Test
  public void isSupportedNeedsArm64() {
    assertTrue(module.isSupported());
    // With only x86_64 in the list, support turns off, so the check looks for arm64 rather than
    // for any 64-bit ABI.
    ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_64_BIT_ABIS", new String[] {"x86_64"});
    assertFalse(module.isSupported());
  }

  @Test
  public void startDrivingOpensSimulatorWithOptions() throws Exception {
    Intent intent =
        launch(
            "{subject:3,carType:'C2 手动',userId:'u1',isVip:true,vipExpireText:'2027',"
                + "remoteBaseUrl:'r',mediaBaseUrl:'m',contentVersion:'v'}");
    org.json.JSONObject launchIntent = extra(intent, "launchIntent");
    assertEquals(1, launchIntent.getInt("version"));
    assertEquals("menu", launchIntent.getString("command"));
    assertEquals(3, launchIntent.getJSONObject("payload").getInt("subject"));
    org.json.JSONObject config = extra(intent, "launchConfig");
    org.json.JSONObject user = config.getJSONObject("userInfo");
    // licenseType is expected to be the part of carType before the space, and displayName an empty
    // string when that option is absent.
    assertEquals("C2", user.getString("licenseType"));
    assertEquals("u1", user.getString("userId"));
    assertEquals("", user.getString("displayName"));
    org.json.JSONObject vip = config.getJSONObject("vipInfo");
    assertEquals("{\"isVip\":true,\"expiresAt\":\"2027\"}", vip.getJSONObject("subject2").toString());
    assertEquals(vip.getJSONObject("subject2").toString(), vip.getJSONObject("subject3").toString());
    assertEquals("r m v", config.getString("remoteBaseUrl") + " " + config.getString("mediaBaseUrl") + " " + config.getString("contentVersion"));
    // A successful launch sends nothing through the callback.
    assertTrue(replies.isEmpty());
    Intent second = launch("{subject:2,carType:'C1 自动'}");
    // Each launch is expected to get its own requestId.
    assertNotEquals(launchIntent.getString("requestId"), extra(second, "launchIntent").getString("requestId"));
    assertEquals("C1", extra(second, "launchConfig").getJSONObject("userInfo").getString("licenseType"));
  }

  @Test
  public void unsupportedDeviceOrBadSubjectGivesErrorAndOpensNothing() throws Exception {
    // A missing subject and a non-numeric subject both count as bad input and both name subject in
    // the message.
    for (String options : new String[] {"{}", "{subject:'two'}"}) {
      assertNull(launch(options));
      JSONObject event = HostExample.reply();
      assertEquals("error", event.getString("event"));
      assertTrue(event.getString("message").contains("subject"));
    }
    // With no 64-bit ABIs at all, the device check fails, and the whole error object is compared
    // as a string, key order included.
    ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_64_BIT_ABIS", new String[0]);
    assertNull(launch("{subject:2}"));
    assertEquals("{\"event\":\"error\",\"message\":\"当前设备不支持 3D 练车\"}", HostExample.reply().toJSONString());
  }
}
