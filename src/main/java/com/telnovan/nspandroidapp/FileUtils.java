package com.telnovan.nspandroidapp;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a Uri handed back by a file chooser or the gallery into the absolute path of a readable
 * file. The screens show that path, check its extension, take its last "/" part as the document
 * name and open it as a File for the upload.
 */
public class FileUtils {

    /**
     * A file Uri gives its own path. A content Uri gives the MediaStore DATA column when the
     * provider has one; otherwise its content is copied into the cache directory under the
     * provider's display name and the copy's path is returned. Returns null when the Uri cannot
     * be read.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        String name = uri.getLastPathSegment();
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (dataIndex != -1 && cursor.getString(dataIndex) != null) {
                        return cursor.getString(dataIndex);
                    }
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex != -1 && cursor.getString(nameIndex) != null) {
                        name = cursor.getString(nameIndex);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        try {
            File file = new File(context.getCacheDir(), new File(name).getName());
            InputStream input = context.getContentResolver().openInputStream(uri);
            OutputStream output = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.close();
            input.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The same absolute path as getPath, which for a chooser's content Uri ends in the file's
     * display name: the upload needs a file it can open, not just the name.
     */
    public static String getFileName(Context context, Uri uri) {
        return getPath(context, uri);
    }
}
