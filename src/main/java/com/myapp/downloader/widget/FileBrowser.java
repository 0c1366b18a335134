package com.myapp.downloader.widget;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A list of one directory's folders (ending in "/") then files, by name, starting at external
 * storage. The ".." row opens the parent directory, a folder row opens that folder; both report
 * the newly opened folder through onDirItemClick. A file row reports the file through
 * onFileItemClick.
 */
public class FileBrowser extends ListView implements AdapterView.OnItemClickListener {
    private final ArrayList<File> files = new ArrayList<File>();
    private final ArrayAdapter<String> adapter;
    private OnFileBrowserListener listener;

    public FileBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        setAdapter(adapter);
        setOnItemClickListener(this);
        open(Environment.getExternalStorageDirectory());
    }

    public void setOnFileBrowserListener(OnFileBrowserListener listener) {
        this.listener = listener;
    }

    private void open(File dir) {
        files.clear();
        adapter.clear();
        if (dir.getParentFile() != null) {
            files.add(dir.getParentFile());
            adapter.add("..");
        }
        // null when the directory can't be read; it is then shown empty.
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File child : children) {
                files.add(child);
                adapter.add(child.isDirectory() ? child.getName() + "/" : child.getName());
            }
        }
        setSelection(0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = files.get(position);
        if (file.isDirectory()) {
            open(file);
            listener.onDirItemClick(file.getPath());
        } else {
            listener.onFileItemClick(file.getPath());
        }
    }
}
