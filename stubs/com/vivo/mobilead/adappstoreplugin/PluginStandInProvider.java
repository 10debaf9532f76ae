/*
 * Keeps its rows and files folder in static fields, so values stored by setRow and setFilesDir are
 * seen by every instance the framework creates, and must be set before the client's call. Its
 * write operations change nothing.
 */
package com.vivo.mobilead.adappstoreplugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app-store plugin's ContentProvider, which lives in another app that can't be
 * had here. It answers from the data its caller sets:
 * content://&lt;authority&gt;/query gives the row set for the package in selectionArgs[0];
 * content://&lt;authority&gt;/files/&lt;pluginId&gt; lists the files in &lt;files dir&gt;/&lt;pluginId&gt;/, each
 * with a read-only ParcelFileDescriptor in the cursor's extras under its fileIndex.
 */
public class PluginStandInProvider extends ContentProvider {

    private static final Map<String, ContentValues> rows = new HashMap<>();
    private static File filesDir;

    /** The row that a query for this package answers. */
    public static void setRow(String pkgName, ContentValues row) {
        rows.put(pkgName, row);
    }

    /** The folder holding one sub-folder of files per plugin id. */
    public static void setFilesDir(File dir) {
        filesDir = dir;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("query".equals(uri.getPathSegments().get(0))) {
            ContentValues row = rows.get(selectionArgs[0]);
            if (row == null) {
                return new MatrixCursor(new String[]{"result"});
            }
            String[] columns = row.keySet().toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns);
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : columns) {
                builder.add(row.get(column));
            }
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"fileName", "filePath", "fileIndex"});
        File[] files = new File(filesDir, uri.getLastPathSegment()).listFiles();
        if (files == null) {
            return cursor;
        }
        Arrays.sort(files);
        Bundle extras = new Bundle();
        try {
            for (int i = 0; i < files.length; i++) {
                String fileIndex = String.valueOf(i);
                cursor.addRow(new Object[]{files[i].getName(), files[i].getAbsolutePath(), fileIndex});
                extras.putParcelable(fileIndex, ParcelFileDescriptor.open(files[i], ParcelFileDescriptor.MODE_READ_ONLY));
            }
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
        cursor.setExtras(extras);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
