/*
 * The start: Robolectric is the Android host, and this class does the part of the uni-app runtime
 * and the Unity player, calls every job once and prints what comes back. Run by name, see README.
 */
package com.lorretec.qcxj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.unity3d.player.a.NetworkListener;
import com.unity3d.player.a.s;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs as a JUnit test only so that Robolectric supplies an Android environment; run() asserts
 * nothing and only prints, while the static helpers serve the other test classes.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
  /** Replies that a module sends, from any thread. */
  static final BlockingQueue<Object> replies = new ArrayBlockingQueue<>(16);

  /**
   * add throws once all 16 slots are full, so a test that lets more than 16 replies pile up unread
   * fails inside the module's callback instead of dropping them.
   */
  static final UniJSCallback callback = replies::add;

  /** Waits a bounded time for the next reply. */
  static JSONObject reply() throws InterruptedException {
    // Ten seconds bounds the wait for replies sent from another thread; a null result means the
    // wait timed out.
    Object reply = replies.poll(10, TimeUnit.SECONDS);
    if (reply == null) {
      throw new AssertionError("no reply");
    }
    // Every reply is expected to be a fastjson JSONObject; anything else fails here with a
    // ClassCastException.
    return (JSONObject) reply;
  }

  /** Hands the module an SDK instance for the Activity, as the uni-app runtime does. */
  static <T extends UniModule> T load(T module, Activity activity) {
    // Setting the public field directly has to happen before any module method runs, since the
    // module reaches the Activity through this instance.
    module.mUniSDKInstance = new UniSDKInstance(activity);
    return module;
  }

  /**
   * Overwrites the static ABI list by reflection; the value stays until something writes it again,
   * which is why the tests call this in setUp.
   */
  static void arm64() {
    ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_64_BIT_ABIS", new String[] {"arm64-v8a"});
  }

  /** A small PNG image as bytes. */
  static byte[] png() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // A 2 by 2 bitmap compressed at quality 100 gives real PNG bytes, so code that inspects the
    // content sees an image.
    Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
    return bytes.toByteArray();
  }

  /**
   * Writes into the Activity's cache directory and returns the file; an existing file of that name
   * is overwritten.
   */
  static File write(Context context, String name, byte[] data) throws Exception {
    File file = new File(context.getCacheDir(), name);
    try (FileOutputStream output = new FileOutputStream(file)) {
      output.write(data);
    }
    return file;
  }

  /** Plays the system picker: answers the started intent with the given content URIs. */
  static void answer(Activity activity, MediaModule module, byte[] data, String... uris) {
    // Must follow a call that started an Activity for result; otherwise started is null and
    // reading its requestCode throws.
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    ClipData clip = null;
    for (String uri : uris) {
      // Each URI gets its own stream over the same bytes, so every picked item reads identical
      // content.
      shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse(uri), new java.io.ByteArrayInputStream(data));
      ClipData.Item item = new ClipData.Item(Uri.parse(uri));
      // The first URI creates the ClipData and later ones are appended; with no URIs at all the
      // result carries a null ClipData.
      if (clip == null) {
        clip = new ClipData("images", new String[] {"image/*"}, item);
      } else {
        clip.addItem(item);
      }
    }
    Intent result = new Intent();
    result.setClipData(clip);
    // The result goes straight to the module with the request code the module chose, the way the
    // runtime forwards Activity results.
    module.onActivityResult(started.requestCode, Activity.RESULT_OK, result);
  }

  @Test
  public void run() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    DrivingModule driving = load(new DrivingModule(), activity);
    MediaModule media = load(new MediaModule(), activity);

    // The first print shows whatever ABI list the Robolectric device has before arm64() replaces
    // it.
    System.out.println("isSupported (device as it comes): " + driving.isSupported());
    arm64();
    System.out.println("isSupported (arm64-v8a): " + driving.isSupported());

    driving.startDriving(
        JSONObject.parseObject(
            "{subject:2,carType:'C2 手动',userId:'u1',displayName:'学员',isVip:true,"
                + "vipExpireText:'2027-06-30',remoteBaseUrl:'https://example.com/'}"),
        callback);
    Intent opened = shadowOf(activity).getNextStartedActivity();
    System.out.println("startDriving launchIntent: " + opened.getStringExtra("launchIntent"));
    System.out.println("startDriving launchConfig: " + opened.getStringExtra("launchConfig"));

    File image = write(activity, "photo.png", png());
    // The options hold only a path, so save takes its non-video branch.
    media.save(JSONObject.parseObject("{}").fluentPut("path", image.getPath()), callback);
    System.out.println("save: " + reply());
    // Reads the first recorded insert, which assumes save took the MediaStore insert route on this
    // SDK level.
    System.out.println("save row: " + shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues());

    media.pick(JSONObject.parseObject("{count:2}"), callback);
    // Three URIs answer a request for two, so the printed reply shows how the module trims the
    // selection.
    answer(activity, media, png(), "content://gallery/1", "content://gallery/2", "content://gallery/3");
    System.out.println("pick: " + reply());

    View decor = activity.getWindow().getDecorView();
    System.out.println("flags before: " + decor.getSystemUiVisibility());
    // The decor flags are printed before, during and after immersive mode, showing whether they
    // are restored.
    TrainingSystemBars.setImmersive(activity, true);
    System.out.println("flags immersive: " + decor.getSystemUiVisibility());
    TrainingSystemBars.setImmersive(activity, false);
    System.out.println("flags after: " + decor.getSystemUiVisibility());

    ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
    s owner = new s();
    // The listener is built around the s instance and writes its b field, which is printed after
    // each callback.
    connectivity.registerNetworkCallback(new NetworkRequest.Builder().build(), new NetworkListener(owner));
    for (int transport : new int[] {NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI}) {
      // Fresh capabilities carry only the one transport added next, so each round reports cellular
      // or Wi-Fi alone.
      NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
      shadowOf(capabilities).addTransportType(transport);
      for (ConnectivityManager.NetworkCallback listener : shadowOf(connectivity).getNetworkCallbacks()) {
        // Calls every registered callback by hand, because Robolectric raises no network events on
        // its own.
        listener.onCapabilitiesChanged(ShadowNetwork.newInstance(transport), capabilities);
      }
      System.out.println("network transport " + transport + ": b = " + owner.b);
    }
    for (ConnectivityManager.NetworkCallback listener : shadowOf(connectivity).getNetworkCallbacks()) {
      // onLost is delivered to each callback the same way, and the last print shows b once the
      // network is gone.
      listener.onLost(ShadowNetwork.newInstance(1));
    }
    System.out.println("network lost: b = " + owner.b);
  }
}
