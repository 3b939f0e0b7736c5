// Stands in for LFilePicker (com.leon.lfilepickerlibrary, not served): a folder picker built in code as a dialog that
// lists the folders under the start path and hands the folder the user chooses to the IPathCall.
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LFilePicker {
    private static final String UP = "..";

    public interface IPathCall {
        void onCall(String path);
    }

    private Activity activity;
    private String backgroundColor;
    private String startPath;
    private IPathCall pathCall;
    private File current;

    public LFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    /** Results go to the IPathCall, not to onActivityResult, so the code is not used. */
    public LFilePicker withRequestCode(int requestCode) {
        return this;
    }

    /** Only one folder is ever chosen. */
    public LFilePicker withMutilyMode(boolean multiMode) {
        return this;
    }

    /** This picker chooses folders (choose mode false), not files. */
    public LFilePicker withChooseMode(boolean chooseFile) {
        return this;
    }

    public LFilePicker withBackgroundColor(String color) {
        backgroundColor = color;
        return this;
    }

    public LFilePicker withStartPath(String path) {
        startPath = path;
        return this;
    }

    public LFilePicker withPathCall(IPathCall call) {
        pathCall = call;
        return this;
    }

    /**
     * Unlike the real LFilePicker, which opens its own picker activity and returns the result
     * through onActivityResult, this stub shows an AlertDialog and hands the chosen folder
     * straight to the IPathCall.
     */
    public void start() {
        current = startPath == null ? Environment.getExternalStorageDirectory() : new File(startPath);
        while (!current.isDirectory() && current.getParentFile() != null) {
            current = current.getParentFile();
        }
        TextView title = new TextView(activity);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        title.setPadding(pad, pad, pad, pad);
        title.setTextColor(Color.WHITE);
        title.setBackgroundColor(backgroundColor == null ? Color.DKGRAY : Color.parseColor(backgroundColor));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String name = adapter.getItem(position);
            current = UP.equals(name) ? current.getParentFile() : new File(current, name);
            fill(title, adapter);
        });
        fill(title, adapter);
        new AlertDialog.Builder(activity)
                .setCustomTitle(title)
                .setView(list)
                .setPositiveButton("选择此文件夹", (d, w) -> pathCall.onCall(current.getAbsolutePath()))
                .setNegativeButton("取消", null)
                .show();
    }

    private void fill(TextView title, ArrayAdapter<String> adapter) {
        title.setText(current.getAbsolutePath());
        List<String> names = new ArrayList<>();
        File[] files = current.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() && !f.isHidden()) names.add(f.getName());
            }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        if (current.getParentFile() != null) names.add(0, UP);
        adapter.clear();
        adapter.addAll(names);
    }
}
