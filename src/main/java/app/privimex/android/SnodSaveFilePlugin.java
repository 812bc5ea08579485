package app.privimex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Lets the reader keep a file Snod has in its cache. This starts the system's own
// "save as" sheet and copies the bytes into the place the reader chose, so nothing but
// the one file the reader asked to keep leaves Snod's folders.
@CapacitorPlugin(name = "SnodSaveFile")
public class SnodSaveFilePlugin extends Plugin {
  /**
   * Copy buffer of 64 × 1024 = 65,536 bytes.
   */
  private static final int BUFFER = 64 * 1024;

  // The cache file to keep: a plain name, never a path the page could aim anywhere.
  static boolean isCacheName(String name) {
    // Accepts a name like "export.pdf". Rejects null, empty, longer than 200 chars, a leading dot,
    // any slash or backslash, and ".." anywhere.
    return name != null
        && !name.isEmpty()
        && name.length() <= 200
        && !name.startsWith(".")
        && name.indexOf('/') < 0
        && name.indexOf('\\') < 0
        && !name.contains("..");
  }

  @PluginMethod
  public void saveAs(PluginCall call) {
    String filename = call.getString("name");
    // The type only tells the save sheet what kind of document is being created.
    String mime = call.getString("type", "application/octet-stream");
    String path = call.getString("path");
    // The proposed name only labels the save sheet. The guard covers where the bytes are
    // read: the plugin never opens anything but a plain name inside its own cache.
    if (filename == null || filename.isEmpty() || !isCacheName(path)) {
      call.reject("Not a file Snod can save");
      return;
    }
    // The checked name has no separators, so this resolves directly inside the cache folder.
    File source = new File(getContext().getCacheDir(), path);
    // False for a missing file and for a directory.
    if (!source.isFile()) {
      call.reject("The file to save isn't there any more");
      return;
    }
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType(mime);
    intent.putExtra(Intent.EXTRA_TITLE, filename);
    try {
      // The string must match the name of the @ActivityCallback method below, or the result never
      // arrives.
      startActivityForResult(call, intent, "saveAsChosen");
    } catch (ActivityNotFoundException missing) {
      call.reject("This phone has no way to save a file", missing);
    }
  }

  @ActivityCallback
  private void saveAsChosen(PluginCall call, ActivityResult result) {
    // Without a saved call there is no one to answer.
    if (call == null) return;
    Intent data = result.getData();
    Uri target = data == null ? null : data.getData();
    if (result.getResultCode() != Activity.RESULT_OK || target == null) {
      // Cancelled: not an error, and the file is untouched.
      JSObject reply = new JSObject();
      reply.put("saved", false);
      call.resolve(reply);
      return;
    }
    // Reading and writing can be slow, so none of it runs on the UI thread.
    File source = new File(getContext().getCacheDir(), call.getString("path", ""));
    new Thread(() -> {
      try (InputStream in = new FileInputStream(source);
           OutputStream out = getContext().getContentResolver().openOutputStream(target)) {
        if (out == null) throw new IOException("the chosen place can't be written to");
        byte[] chunk = new byte[BUFFER];
        // Stops at end of stream, when read returns -1.
        for (int read; (read = in.read(chunk)) > 0; ) out.write(chunk, 0, read);
        out.flush();
        JSObject reply = new JSObject();
        reply.put("saved", true);
        call.resolve(reply);
      } catch (Exception trouble) {
        // Take the half-written document back so a truncated copy isn't left behind.
        try {
          // Runs on any failure, including a null output stream.
          DocumentsContract.deleteDocument(getContext().getContentResolver(), target);
        } catch (Exception ignored) {
          // Nothing more to do if it can't be removed.
        }
        call.reject("Couldn’t write the file there", trouble);
      }
    }).start();
  }
}
