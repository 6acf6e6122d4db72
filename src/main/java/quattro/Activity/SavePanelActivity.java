/*
 * A save dialog that browses folders under the app's external files folder, or its internal files
 * folder when no external one is available. It lets the user confirm a location, or create a
 * folder through the listeners. The intent sets folder-choosing mode, a default file name
 * ("Untitled" if none is given), one extension to filter by and an optional start folder. A path
 * stack tracks the current folder: Back or the up button leaves one level, and each change calls
 * refreshList, which rebuilds parallel lists of File objects and display names. The listeners read
 * these by position.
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

import webview.ItemClickListener;
import app.webview.SavePanelClickListener;
import app.webview.SortComparator;

import base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SavePanelActivity extends BaseActivity {
    public static final int DEFAULT_VALUE;
    /**
     * From the "chooseFolder" extra; it only picks which label the confirm button shows here.
     */
    public boolean chooseFolderMode = false;
    public String fileName = null;
    /**
     * One extension from the "extension" extra; null or empty lets every file show, and matching
     * ignores case.
     */
    public String fileExtension = null;
    /**
     * fileItems and fileNames grow in step, so a list position refers to the same entry in both.
     */
    public ArrayList fileItems = null;
    public ArrayList fileNames = null;
    /**
     * Index 0 is the root with a trailing slash and each later entry goes one folder deeper; the
     * top entry is the folder on screen and the base for saving.
     */
    public ArrayList pathStack = null;
    public TextView pathView = null;
    public ListView fileList = null;
    public Button confirmButton = null;
    public ImageView upButton = null;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        EdgeToEdge.enable(this);
        setContentView(2131427436);
        View rootView = findViewById(R.id.main);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, new InsetsListener(4));

        Intent intent = getIntent();
        this.chooseFolderMode = intent.getBooleanExtra("chooseFolder", false);
        this.fileName = intent.getStringExtra("filename");
        this.fileExtension = intent.getStringExtra("extension");
        if(this.fileName == null) {
            this.fileName = "Untitled";
        }

        File rootDir = getExternalFilesDir(null);
        if(rootDir == null) {
            // Falls back to internal storage when external storage is not available.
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
                // The start folder is used only if it exists, is a folder and lies under the root;
                // any other value opens the dialog at the root.
                if(initDir.startsWith(rootPath)) {
                    // Example: for root /r and initDir /r/x/y the parts are "", "x" and "y";
                    // skipping the empty one pushes /r/x/ and then /r/x/y/.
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
        // A single listener class handles up (0), cancel (1), confirm (2) and new folder (3), told
        // apart by the mode number.
        this.upButton.setOnClickListener(new SavePanelClickListener(this, 0));

        Button cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new SavePanelClickListener(this, 1));

        this.confirmButton = findViewById(R.id.btnConfirm);
        this.confirmButton.setText(this.chooseFolderMode ? 2131689664 : 2131689672);
        this.confirmButton.setOnClickListener(new SavePanelClickListener(this, 2));

        Button createButton = findViewById(R.id.btnNewFolder);
        createButton.setOnClickListener(new SavePanelClickListener(this, 3));

        this.fileList = findViewById(R.id.fileListView);
        this.fileList.setOnItemClickListener(new ItemClickListener(2, this));

        refreshList();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always returns true, so it only moves up a level and never closes the dialog, even
        // at the root.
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
        // Cuts the root prefix but keeps its final slash: root "/r/" has length 3, so "/r/x/"
        // displays as "/x/".
        this.pathView.setText(showPath.substring(((String) this.pathStack.get(0)).length() - 1));
        // A null from listFiles, when the folder is missing or unreadable, leaves both lists
        // empty.
        File[] filesList = new File(showPath).listFiles();

        if(filesList != null) {
            List<File> filesArray = Arrays.asList(filesList);
            // Sorts the backing array in place with SortComparator mode 1, a different mode from
            // the open panel's.
            Collections.sort(filesArray, new SortComparator(1));

            for(File entry: filesArray) {
                // Folders always appear, marked with a trailing slash, so the user can move into
                // them.
                if(entry.isDirectory()) {
                    this.fileItems.add(entry);
                    this.fileNames.add(entry.getName() + "/");
                } else {
                    if(this.fileExtension != null && this.fileExtension.length() > 0) {
                        String fileName = entry.getName();
                        String fileExt = "";
                        int dotIndex = fileName.lastIndexOf(".");
                        // Requiring dotIndex > 0 gives a name like ".mid" no extension, while
                        // "Take.MID" yields "MID" and matches "mid".
                        if(dotIndex > 0) {
                            fileExt = fileName.substring(dotIndex + 1);
                        }
                        if(fileExt.equalsIgnoreCase(this.fileExtension)) {
                            this.fileItems.add(entry);
                            this.fileNames.add(entry.getName());
                        }
                    } else {
                        this.fileItems.add(entry);
                        this.fileNames.add(entry.getName());
                    }
                }
            }
        }

        // The adapter is built from a fresh array of the names on each refresh.
        ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, (String[]) this.fileNames.toArray(new String[0]));
        this.fileList.setAdapter(adapter);

        // Hidden at the root, the one folder the stack cannot leave.
        this.upButton.setVisibility(this.pathStack.size() > 1 ? View.VISIBLE : View.INVISIBLE);
    }
}
