package com.zaldetro.dynamixmobile.util;

import java.io.File;

/**
 * Deletes the folder that holds the given file (an extracted album), with all it holds.
 */
public class DeleteFileFolder {

    private String path;

    public DeleteFileFolder(String path) {
        this.path = path;
    }

    public void startDeleting() {
        File folder = new File(path).getParentFile();
        if (folder != null) {
            delete(folder);
        }
    }

    private void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

}
