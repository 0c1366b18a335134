/*
 * Splits path notifications into separate methods for files and for directories.
 */
package com.myapp.downloader.widget;

public interface OnFileBrowserListener {
    void onFileItemClick(String path);
    void onDirItemClick(String path);
}
