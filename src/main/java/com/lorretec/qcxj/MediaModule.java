/*
 * Saves a local image or video to shared storage, and copies picked images into the app cache,
 * replying to JavaScript through a callback. Only one operation runs at a time: pending holds the
 * waiting callback, and save and pick refuse to start while it is set. Saves on API 29 and later
 * go straight into MediaStore; older saves and all picks go through a system document picker whose
 * result reaches onActivityResult.
 */
package com.lorretec.qcxj;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MediaModule extends UniModule {
  private static final int SAVE = 20785;
  private static final int PICK = 20786;
  /**
   * One worker thread, shared by every instance, runs all stream copies one after another.
   */
  private static final Executor IO = Executors.newSingleThreadExecutor();

  /**
   * Callback of the operation waiting for a picker result, or null when idle; source is used only
   * by pre-29 saves and limit only by picks.
   */
  private UniJSCallback pending;
  private File source;
  private int limit;

  private Activity activity() {
    return (Activity) mUniSDKInstance.getContext();
  }

  /**
   * On success ok is true and errMsg null; tempFilePaths is null except after a successful pick.
   */
  private static void reply(UniJSCallback callback, String error, List<String> files) {
    JSONObject result = new JSONObject();
    result.put("ok", error == null);
    result.put("errMsg", error);
    result.put("tempFilePaths", files);
    callback.invoke(result);
  }

  // Copies everything and closes both streams; a missing stream is an error.
  private static void copy(InputStream input, OutputStream output) throws IOException {
    try (input;
        output) {
      // try-with-resources accepts a null resource and skips closing it, so the null check can sit
      // inside the block.
      if (input == null || output == null) {
        throw new IOException();
      }
      byte[] buffer = new byte[65536];
      for (int read; (read = input.read(buffer)) != -1; ) {
        output.write(buffer, 0, read);
      }
    }
  }

  private static String imageType(File file) throws IOException {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    // Only the header is read, so no pixel memory is allocated; a file the decoder cannot parse
    // gives no positive width or no MIME type and is rejected.
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getPath(), bounds);
    if (bounds.outWidth <= 0 || bounds.outMimeType == null) {
      throw new IOException();
    }
    return bounds.outMimeType;
  }

  private static String extension(String mime) {
    String value = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
    return value == null ? "img" : value;
  }

  @UniJSMethod(uiThread = true)
  public void save(JSONObject options, UniJSCallback callback) {
    if (pending != null) {
      reply(callback, "请先完成当前操作", null);
      return;
    }
    try {
      Activity activity = activity();
      // Canonical form resolves links and .. segments; an absent, non-regular or empty file is
      // refused before any picker opens or MediaStore row is created.
      File file = new File(options.getString("path")).getCanonicalFile();
      if (!file.isFile() || file.length() == 0) {
        throw new IOException();
      }
      boolean video = options.getBooleanValue("video");
      // Videos are always labelled video/mp4; images get the type decoded from their header, which
      // also rejects non-images.
      String mime = video ? "video/mp4" : imageType(file);
      String name = "QC_" + UUID.randomUUID() + "." + extension(mime);

      // Below API 29 the user picks the destination, and the copy happens later in
      // onActivityResult, which needs pending and source set first.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        pending = callback;
        source = file;
        activity.startActivityForResult(
            new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime)
                .putExtra(Intent.EXTRA_TITLE, name),
            SAVE);
        return;
      }

      IO.execute(
          () -> {
            ContentResolver resolver = activity.getContentResolver();
            Uri target = null;
            try {
              ContentValues values = new ContentValues();
              values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
              values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
              values.put(
                  MediaStore.MediaColumns.RELATIVE_PATH,
                  (video ? "Movies" : "Pictures") + "/青葱学驾");
              // The row stays hidden from other apps while IS_PENDING is 1; it is set back to 0
              // only after every byte is written.
              values.put(MediaStore.MediaColumns.IS_PENDING, 1);
              Uri collection =
                  video
                      ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                      : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
              target = resolver.insert(collection, values);
              if (target == null) {
                throw new IOException();
              }
              write(resolver, file, target);
              values.clear();
              values.put(MediaStore.MediaColumns.IS_PENDING, 0);
              if (resolver.update(target, values, null, null) != 1) {
                throw new IOException();
              }
            } catch (Exception error) {
              // Removes the half-written row so a failed save leaves no empty entry; errors while
              // deleting are dropped because the failure reply follows anyway.
              if (target != null) {
                try {
                  resolver.delete(target, null, null);
                } catch (Exception ignored) {
                }
              }
              reply(callback, "保存失败，请检查剩余空间", null);
              return;
            }
            reply(callback, null, null);
          });
    } catch (Exception error) {
      pending = null;
      reply(callback, "无法保存文件", null);
    }
  }

  private static void write(ContentResolver resolver, File file, Uri target) throws IOException {
    try (InputStream input = new FileInputStream(file)) {
      copy(input, resolver.openOutputStream(target));
    }
  }

  @UniJSMethod(uiThread = true)
  public void pick(JSONObject options, UniJSCallback callback) {
    if (pending != null) {
      reply(callback, "请先完成当前操作", null);
      return;
    }
    // Clamps count to 1..4, so 0 or a missing count becomes 1 and 9 becomes 4; multiple selection
    // is offered only when the result exceeds 1.
    limit = Math.max(1, Math.min(4, options.getIntValue("count")));
    pending = callback;
    try {
      activity()
          .startActivityForResult(
              new Intent(Intent.ACTION_OPEN_DOCUMENT)
                  .addCategory(Intent.CATEGORY_OPENABLE)
                  .setType("image/*")
                  .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1),
              PICK);
    } catch (Exception error) {
      pending = null;
      reply(callback, "无法打开系统选择器", null);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Ignores other request codes, and results that arrive with nothing waiting.
    if ((requestCode != SAVE && requestCode != PICK) || pending == null) {
      return;
    }
    // pending is cleared, and source and limit are copied, before the background job starts, so a
    // new save or pick can begin without disturbing this one.
    UniJSCallback callback = pending;
    pending = null;
    if (resultCode != Activity.RESULT_OK || data == null) {
      reply(callback, "cancel", null);
      return;
    }
    Activity activity = activity();
    File save = source;
    int max = limit;
    IO.execute(
        () -> {
          ContentResolver resolver = activity.getContentResolver();
          List<String> paths = new ArrayList<>();
          try {
            if (requestCode == SAVE) {
              write(resolver, save, data.getData());
            } else {
              ClipData clip = data.getClipData();
              // A single pick arrives through getData with no ClipData and counts as one; a
              // multiple pick is cut to the limit, so 6 items with a limit of 3 gives 3.
              int count = clip == null ? 1 : Math.min(max, clip.getItemCount());
              for (int i = 0; i < count; i++) {
                Uri uri = clip == null ? data.getData() : clip.getItemAt(i).getUri();
                // Only content URIs are read; a file URI or any other scheme fails the whole pick.
                if (!"content".equals(uri.getScheme())) {
                  throw new IOException();
                }
                File temp = File.createTempFile("feedback", ".tmp", activity.getCacheDir());
                try (InputStream input = resolver.openInputStream(uri)) {
                  copy(input, new FileOutputStream(temp));
                  // Appends the detected extension, so feedback123.tmp becomes
                  // feedback123.tmp.png; a non-image fails in imageType.
                  File image = new File(temp.getPath() + "." + extension(imageType(temp)));
                  if (!temp.renameTo(image)) {
                    throw new IOException();
                  }
                  paths.add(image.getPath());
                } finally {
                  // After a successful rename the temp path no longer exists; otherwise this
                  // removes the partial copy.
                  temp.delete();
                }
              }
            }
          } catch (Exception error) {
            // Deletes images already produced for earlier items, so a failed pick leaves nothing
            // behind in the cache.
            for (String path : paths) {
              new File(path).delete();
            }
            reply(callback, "文件处理失败", null);
            return;
          }
          reply(callback, null, requestCode == PICK ? paths : null);
        });
  }
}
