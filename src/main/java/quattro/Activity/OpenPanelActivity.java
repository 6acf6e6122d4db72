/*
 * A file picker that browses folders under the app's external files folder, or its internal files
 * folder when no external one is available. A stack of paths tracks the current folder: the
 * intent's "initDir" can open the picker inside a deeper folder, and Back or the up button leaves
 * one level. refreshList lists folders and files that pass the optional "extensions" filter, in
 * two parallel lists of File objects and display names. The item listener reads these lists by
 * position.
 */
package quattro.Activity;


import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.core.view.ViewCompat;

import app.webview.CloseClickListener;
import webview.ItemClickListener;
import app.webview.SortComparator;

import base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OpenPanelActivity extends BaseActivity {
    public static final int DEFAULT_VALUE;
    /**
     * Taken from the "extensions" extra; null or empty lets every file show, and matching ignores
     * case.
     */
    public ArrayList extensionFilter = null;
    /**
     * fileItems and fileNames are filled in step, so position i in the ListView is the same entry
     * in both.
     */
    public ArrayList fileItems = null;
    public ArrayList fileNames = null;
    /**
     * Index 0 is the root path with a trailing slash; each later entry is one folder deeper, and
     * the last entry is the folder shown.
     */
    public ArrayList pathStack = null;
    public TextView pathView = null;
    public ListView fileList = null;
    public ImageView upButton = null;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        EdgeToEdge.enable(this);
        setContentView(2131427435);
        View rootView = findViewById(R.id.main);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, new InsetsListener(3));

        Intent intent = getIntent();
        this.extensionFilter = intent.getStringArrayListExtra("extensions");

        File rootDir = getExternalFilesDir(null);
        if(rootDir == null) {
            // Falls back to internal storage when getExternalFilesDir returns null.
            rootDir = getFilesDir();
        }
        String rootPath = rootDir.getAbsolutePath();

        this.pathStack = new ArrayList();
        this.pathStack.add(rootPath + "/");  // Push root path in stack

        String initDir = intent.getStringExtra("initDir");
        if(initDir != null && !initDir.isEmpty()) {
            File initDirPath = new File(initDir);
            if(initDirPath.exists() && initDirPath.isDirectory()) {
                initDir = initDirPath.getAbsolutePath();
                // Only an existing folder inside the root is used; otherwise the picker opens at
                // the root.
                if(initDir.startsWith(rootPath)) {
                    // For root /r and initDir /r/a/b the rest, "/a/b", splits into "", "a" and
                    // "b"; empty parts are skipped, so /r/a/ and /r/a/b/ are pushed.
                    String[] parts = initDir.substring(rootPath.length()).split("\\/");
                    String accumulatedPath = rootPath + "/";

                    for(int i = 0, _end = parts.length; i < _end; ++i) {
                        if(!parts[i].isEmpty()) {
                            accumulatedPath += parts[i] + "/";
                            this.pathStack.add(accumulatedPath);  // Push initial dir paths in stack
                        }
                    }
                }
            }
        }

        this.pathView = findViewById(R.id.pathTextView);
        this.upButton = findViewById(R.id.upButton);
        this.upButton.setOnClickListener(new CloseClickListener(this, 0));

        Button cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new CloseClickListener(this, 1));

        this.fileList = findViewById(R.id.fileListView);
        this.fileList.setOnItemClickListener(new ItemClickListener(1, this));

        refreshList();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always consumes the key: it leaves one folder, and at the root it does nothing and
        // does not close the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(this.pathStack.size() > 1) {
                int stackIndex = this.pathStack.size() - 1;
                this.pathStack.remove(stackIndex);
                refreshList();
            }

            return true;
        }

        return false;
    }

    public final void refreshList() {
        this.fileItems = new ArrayList();
        this.fileNames = new ArrayList();

        String showPath = (String) this.pathStack.get(this.pathStack.size() - 1);
        // Shows the path from the root onward, keeping the leading slash: with root "/r/" (length
        // 3) the path "/r/a/" shows as "/a/", and the root shows as "/".
        this.pathView.setText(showPath.substring(((String) this.pathStack.get(0)).length() - 1));
        // listFiles returns null when the path is not a readable folder, and then the list shows
        // empty.
        File[] filesList = new File(showPath).listFiles();

        if(filesList != null) {
            List<File> filesArray = Arrays.asList(filesList);
            // Arrays.asList is backed by the array, so the entries are sorted in place using mode
            // 0 of SortComparator.
            Collections.sort(filesArray, new SortComparator(0));

            for(File entry: filesArray) {
                // Folders are always listed, with a trailing slash, whatever the filter says.
                if(entry.isDirectory()) {
                    this.fileItems.add(entry);
                    this.fileNames.add(entry.getName() + "/");
                } else {
                    if(this.extensionFilter != null && !this.extensionFilter.isEmpty()) {
                        String fileName = entry.getName();
                        String fileExt = "";
                        int dotIndex = fileName.lastIndexOf(".");
                        // dotIndex > 0 means a name that only starts with a dot, like ".cfg", has
                        // no extension; "song.MID" gives "MID", which matches a filter entry
                        // "mid".
                        if(dotIndex > 0) {
                            fileExt = fileName.substring(dotIndex + 1);
                        }

                        for(int i = 0, _end = this.extensionFilter.size(); i < _end; ++i) {
                            String extStr = (String) this.extensionFilter.get(i);
                            if(fileExt.equalsIgnoreCase(extStr)) {
                                this.fileItems.add(entry);
                                this.fileNames.add(entry.getName());
                                // Stops after the first match, so an extension listed twice in the
                                // filter does not add the file twice.
                                break;
                            }
                        }
                    } else {
                        this.fileItems.add(entry);
                        this.fileNames.add(entry.getName());
                    }
                }
            }
        }

        // The adapter gets a copy of the names as an array, so it is rebuilt on every refresh.
        ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, (String[]) this.fileNames.toArray(new String[0]));
        this.fileList.setAdapter(adapter);

        // The up button is hidden at the root, where there is no level to go up to.
        this.upButton.setVisibility(this.pathStack.size() > 1 ? View.VISIBLE : View.INVISIBLE);
    }
}
