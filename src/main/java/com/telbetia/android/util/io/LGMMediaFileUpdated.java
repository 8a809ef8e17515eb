/*
 * Creates a missing directory without writing to it directly. It inserts a media store files row
 * whose DATA path is a hidden file inside the directory, deletes that row by the same path, and
 * then asks the file system whether the directory exists.
 */
package com.telbetia.android.util.io;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import java.io.File;

/**
 * Makes a directory through the media store, for storage that the app may not write to directly.
 */
public class LGMMediaFileUpdated {

    private static final String TEMP_FILE_NAME = ".lgmMediaTemp";

    private final ContentResolver contentResolver;
    private final File file;

    public LGMMediaFileUpdated(Context context, File file) {
        this.contentResolver = context.getContentResolver();
        this.file = file;
    }

    /**
     * Registers a file inside the directory, which makes the media store create the directory, then
     * removes that entry again. True when the directory exists afterwards.
     */
    public boolean mkdir() {
        // An existing path is left alone: a directory gives true, and a plain file of that name
        // gives false.
        if (file.exists())
            return file.isDirectory();
        String tempPath = new File(file, TEMP_FILE_NAME).getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, tempPath);
        contentResolver.insert(LGMContentUriUtil.FILES_URI, values);
        // The delete matches rows on the exact path inserted above.
        contentResolver.delete(LGMContentUriUtil.FILES_URI, MediaStore.MediaColumns.DATA + "=?", new String[] {tempPath});
        // The result comes from the file system, not from the return values of insert or delete.
        return file.isDirectory();
    }
}
