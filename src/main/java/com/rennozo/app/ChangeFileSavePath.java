/*
 * A folder browser for choosing where files are saved, starting in the configured save path or in
 * a path restored from saved state. loadDirectory lists only the subdirectories of currentPath
 * into a new SimpleAdapter; tapping a row makes it currentPath and reloads. The path label shows
 * currentPath and is clickable only away from the external storage root. The label click, the
 * confirm button and the cancel button are handled by separate listener classes that receive this
 * activity.
 */
package com.rennozo.app;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ChangeFileSavePath extends ListActivity {
    /**
     * Resolved when the activity is constructed; rootPath is compared with currentPath to decide
     * the label's clickability.
     */
    File storageDir = Environment.getExternalStorageDirectory();
    String rootPath = storageDir.getAbsolutePath();

    String currentPath;
    TextView pathView;
    SimpleAdapter listAdapter;
    private ArrayList<HashMap<String, Object>> folderItems;

    @Override
    public void onCreate(Bundle SavedInstanceState) {
        super.onCreate(SavedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.change_file_save_path);

        currentPath = CommonUtils.getSaveFilePath(this);

        // A path saved by onSaveInstanceState wins over the configured one, so recreation keeps
        // the folder the user had reached.
        if (getSavedPath(SavedInstanceState) != null) {
            currentPath = getSavedPath(SavedInstanceState);
        }

        // pathView must be found before loadDirectory runs, because loadDirectory sets its
        // clickability.
        pathView = (TextView)this.findViewById(R.id.showpath);
        pathView.setText(currentPath);
        pathView.setOnClickListener(new ChangePathUpClickListener(this));

        initTitleBar();
        loadDirectory(currentPath);
        this.setListAdapter(listAdapter);
    }

    void loadDirectory(String path) {
        // Each row map holds the folder name and icon for display, plus its File under "ItemPath"
        // for navigation; plain files are left out.
        folderItems = new ArrayList<HashMap<String, Object>>();
        File f = new File(path);
        File[] files = f.listFiles();

        // listFiles returns null when the path cannot be listed; then the method only logs, and
        // listAdapter and the label's clickability keep their previous values.
        if (files == null) {
            Log.d("System.out", "file is null,the current path is : " + f.getAbsoluteFile());
        } else {
            for (File currentFile : files) {
                if (currentFile.isDirectory()) {
                    HashMap<String, Object> folderItem = new HashMap<String, Object>();
                    folderItem.put("ItemTitle", currentFile.getName());
                    folderItem.put("ItemImage", R.drawable.folder);
                    folderItem.put("ItemPath", currentFile.getAbsoluteFile());
                    folderItems.add(folderItem);
                }
            }

            listAdapter = new SimpleAdapter(this, folderItems, R.layout.settings_row_view,
                    new String[] { "ItemTitle", "ItemImage" }, new int[] { R.id.settings_name,
                            R.id.settings_image });

            // Clickability follows an exact string match with the storage root; any other path,
            // including one outside it, leaves the label clickable.
            if (currentPath.equals(rootPath)) {
                pathView.setClickable(false);
            } else {
                pathView.setClickable(true);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The stored File's toString gives its absolute path, which becomes the new currentPath.
        currentPath = folderItems.get(position).get("ItemPath").toString();
        pathView.setText(currentPath);
        loadDirectory(currentPath);
        // The adapter is set again because loadDirectory builds a new one on each successful call.
        this.setListAdapter(listAdapter);
    }

    private void initTitleBar() {

        TextView txtMsgTitle = (TextView)this.findViewById(R.id.title_bar_text);
        txtMsgTitle.setText("选择路径");

        Button btnRight = (Button)this.findViewById(R.id.title_bar_right_button);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText("确 定");
        btnRight.setOnClickListener(new SavePathConfirmListener(this));

        Button btnLeft = (Button)this.findViewById(R.id.title_bar_left_button);
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText("取 消");
        btnLeft.setOnClickListener(new CloseClickListener(this));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("SAVE_FILE_CURRENT_PATH", currentPath);
    }

    protected String getSavedPath(Bundle state) {
        String path = null;

        if (state != null) {
            path = state.getString("SAVE_FILE_CURRENT_PATH");
        }

        return path;
    }
}
