/*
 * Tests MediaModule's save and pick against Robolectric's recording ContentResolver and the
 * shadowed Activity. save is expected to copy a file into a MediaStore row on newer SDKs and to go
 * through a create-document picker below API 29. Either way it replies through the shared callback
 * with ok, cancel or an error message. pick starts a picker for result, and HostExample.answer or
 * a direct onActivityResult call plays that picker; the module then copies the chosen content into
 * the cache directory and replies with the paths. Only one request may be pending, and a result
 * with a foreign code or with nothing waiting gives no reply.
 */
package com.lorretec.qcxj;

import static com.lorretec.qcxj.HostExample.callback;
import static com.lorretec.qcxj.HostExample.png;
import static com.lorretec.qcxj.HostExample.replies;
import static com.lorretec.qcxj.HostExample.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaModuleTest {
  private Activity activity;
  private MediaModule module;
  private ShadowContentResolver resolver;

  @Before
  public void setUp() {
    replies.clear();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    module = HostExample.load(new MediaModule(), activity);
    resolver = shadowOf(activity.getContentResolver());
  }

  /**
   * Builds save options from a real cache file, so the module reads actual bytes from the path.
   */
  private JSONObject file(String name, byte[] data) throws Exception {
    return new JSONObject().fluentPut("path", HostExample.write(activity, name, data).getPath());
  }

  /** Saves on API 35 and returns the bytes written to the inserted row, after an ok reply. */
  private byte[] saved(JSONObject options, Uri collection) throws Exception {
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // The stream is registered before save because the test expects the inserted row's URI to be
    // the collection with 1 appended; the module's written bytes land here.
    resolver.registerOutputStream(Uri.withAppendedPath(collection, "1"), written);
    module.save(options, callback);
    assertEquals("{\"ok\":true}", reply().toJSONString());
    assertEquals(1, resolver.getInsertStatements().size());
    assertEquals(collection, resolver.getInsertStatements().get(0).getUri());
    // An update must follow the insert and set IS_PENDING to 0, which releases the row once the
    // copy is done.
    ContentValues update = resolver.getUpdateStatements().get(0).getContentValues();
    assertEquals(0, (int) update.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    return written.toByteArray();
  }

  private ContentValues row() {
    return resolver.getInsertStatements().get(0).getContentValues();
  }

  @Test
  public void saveImageInsertsPictureRow() throws Exception {
    byte[] image = png();
    assertArrayEquals(image, saved(file("a.png", image), MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    // The display name must start with QC_ and keep the png extension.
    assertTrue(row().getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("QC_.+\\.png"));
    assertEquals("Pictures/青葱学驾", row().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
  }

  @Test
  public void saveVideoInsertsMovieRow() throws Exception {
    byte[] video = {1, 2, 3};
    // The video flag switches the target collection, the MIME type and the folder; the three bytes
    // need not be a real video.
    assertArrayEquals(video, saved(file("a.mp4", video).fluentPut("video", true), MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
    assertEquals("video/mp4", row().getAsString(MediaStore.MediaColumns.MIME_TYPE));
    assertEquals("Movies/青葱学驾", row().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
  }

  @Test
  public void saveRefusesMissingEmptyOrNonImageFile() throws Exception {
    // A missing path, an empty file and a one-byte file that is not image data despite its .png
    // name must each be refused with the same message.
    JSONObject[] options = {
      new JSONObject().fluentPut("path", "/no/such/file"), file("empty.png", new byte[0]), file("text.png", new byte[] {65})
    };
    for (JSONObject option : options) {
      module.save(option, callback);
      assertEquals("无法保存文件", reply().getString("errMsg"));
    }
    // None of the refusals may create a MediaStore row.
    assertTrue(resolver.getInsertStatements().isEmpty());
  }

  @Test
  public void saveBelow29GoesThroughCreateDocument() throws Exception {
    // SDK_INT 28 forces the older route, where the user chooses the target document.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    module.save(file("a.mp4", new byte[] {4, 5}).fluentPut("video", true), callback);
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
    assertEquals("video/mp4", started.intent.getType());
    assertTrue(started.intent.getStringExtra(Intent.EXTRA_TITLE).startsWith("QC_"));
    // While save waits for its result, a pick and a second save are each refused at once with the
    // busy message, one reply apiece.
    module.pick(new JSONObject(), callback);
    module.save(new JSONObject(), callback);
    assertEquals("请先完成当前操作", reply().getString("errMsg"));
    assertEquals("请先完成当前操作", reply().getString("errMsg"));
    Uri target = Uri.parse("content://docs/1");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    resolver.registerOutputStream(target, written);
    // The file is written to the URI in the result's data, and the bytes must match the source {4,
    // 5}.
    module.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(target));
    assertEquals("{\"ok\":true}", reply().toJSONString());
    assertArrayEquals(new byte[] {4, 5}, written.toByteArray());

    // A later save is answered with the same request code, and a cancelled result replies cancel
    // without writing anything.
    module.save(file("b.mp4", new byte[] {6}).fluentPut("video", true), callback);
    module.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
    assertEquals("cancel", reply().getString("errMsg"));
  }

  @Test
  public void pickCopiesAtMostFourImagesIntoCache() throws Exception {
    // Asking for nine and getting six still yields four paths, so four is the cap.
    module.pick(new JSONObject().fluentPut("count", 9), callback);
    HostExample.answer(activity, module, png(), "content://g/1", "content://g/2", "content://g/3", "content://g/4", "content://g/5", "content://g/6");
    List<String> paths = reply().getJSONArray("tempFilePaths").toJavaList(String.class);
    assertEquals(4, paths.size());
    for (String path : paths) {
      // Each copy is a real file in the cache directory and keeps the png extension.
      assertTrue(path.startsWith(activity.getCacheDir().getPath()) && path.endsWith(".png"));
      assertTrue(new File(path).isFile());
    }
  }

  @Test
  public void singlePickArrivesThroughData() throws Exception {
    module.pick(new JSONObject(), callback);
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    // getBooleanExtra defaults to true here, so this passes only if the module sets the extra to
    // false when no count is given.
    assertFalse(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
    Uri uri = Uri.parse("content://g/1");
    resolver.registerInputStream(uri, new java.io.ByteArrayInputStream(png()));
    // A single choice comes back in the Intent's data with no ClipData, and it still yields one
    // path.
    module.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(uri));
    assertEquals(1, reply().getJSONArray("tempFilePaths").size());
  }

  @Test
  public void badItemFailsWholePickAndLeavesNoCopy() throws Exception {
    module.pick(new JSONObject().fluentPut("count", 2), callback);
    // A file URI among the items fails the whole pick, even though the first item is a valid PNG.
    HostExample.answer(activity, module, png(), "content://g/1", "file:///sdcard/a.png");
    assertEquals("文件处理失败", reply().getString("errMsg"));
    module.pick(new JSONObject(), callback);
    HostExample.answer(activity, module, new byte[] {65}, "content://g/text");
    assertEquals("文件处理失败", reply().getString("errMsg"));
    // The copy of that valid first item must be gone too; nothing else in this test writes to the
    // cache.
    assertEquals(0, activity.getCacheDir().list().length);
  }

  @Test
  public void resultsWithOtherCodeOrNothingWaitingAreIgnored() throws Exception {
    // An unknown request code with nothing pending is ignored.
    module.onActivityResult(20786, Activity.RESULT_OK, new Intent());
    module.pick(new JSONObject(), callback);
    // Code 1 is not the pick's request code, so this cancelled result must not settle the pending
    // pick.
    module.onActivityResult(1, Activity.RESULT_CANCELED, null);
    // The short wait gives any reply sent from another thread time to arrive before the check that
    // none came.
    Thread.sleep(200);
    assertNull(replies.poll());
  }
}
