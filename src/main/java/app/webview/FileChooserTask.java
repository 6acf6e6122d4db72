/*
 * Starts system document pickers, chosen by mode and the multiple flag. Mode 0 opens existing
 * documents. Other modes take payload as a File array and either pick a folder tree or create a
 * document named after the first file. Request codes 4, 5 and 6 tell the results apart.
 */
package app.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Runnable objects for document open, document create and folder pick intents. */
public final class FileChooserTask implements Runnable {
  public final int mode;
  public final ActivityContext activity;
  public final Object payload;
  public final boolean allowMultiple;
  public FileChooserTask
    (ActivityContext activity, Object payload, boolean allowMultiple, int mode)
      { this.mode = mode; this.activity = activity; this.payload = payload; this.allowMultiple = allowMultiple; }
  @Override public final void run () {
    if (mode == 0)
    { Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("*/*");
      ArrayList acceptTypes = (ArrayList)payload;
      if (!acceptTypes.isEmpty())
      intent.putExtra(Intent.EXTRA_MIME_TYPES, (String[])acceptTypes.toArray(new String[0])); int code;
      // Code 5 marks a multi-select open and code 4 a single one.
      if (allowMultiple)
      { intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); code = 5; }
      else code = 4;
      activity.startActivityForResult(intent, code); }
    else
    { File[] files = (File[])payload; ActivityContext context = activity;
      if (allowMultiple)
      { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        { StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
          List storageVolumes = storageManager.getStorageVolumes();
          // On API 29 and up with more than one volume, the last listed volume is used when it is
          // removable and not primary, as with an SD card listed after internal storage, so the
          // tree picker starts on it; otherwise the plain tree intent below runs.
          if (storageVolumes.size() > 1)
          { StorageVolume storageVolume = (StorageVolume)storageVolumes.get(storageVolumes.size() - 1);
            if (storageVolume.isPrimary() || !storageVolume.isRemovable())
            { /* do nothing — fall through to the generic intent below */ }
            else { context.startActivityForResult(storageVolume.createOpenDocumentTreeIntent(),
              6); return; } } }
        context.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 6); }
      else
      { String name = context.getPackageName();
        // files must hold at least one entry; the first file's provider URI gives the MIME type,
        // and its name gives the suggested title.
        Uri data = FileProvider.getUriForFile(context, name + ".provider", files[0]);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType(context.getContentResolver().getType(data));
        intent.putExtra(Intent.EXTRA_TITLE, files[0].getName());
        context.startActivityForResult(intent, 6); }
    }
  }
}
