package com.telnovan.nspandroidapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** The driver area's tests: the profile opened at a tab as the app opens it, and that tab's page. */
abstract class DriverTabTest extends AppTest {

    static DriverProfileActivity profileAt(String tab) {
        return open(DriverProfileActivity.class,
                new Intent(context(), DriverProfileActivity.class).putExtra("position", tab));
    }

    /** The page's view of the tab's fragment, once the pager has made it. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(DriverProfileActivity profile, Class<T> type) {
        Fragment[] found = new Fragment[1];
        waitFor(type.getSimpleName(), () -> {
            for (Fragment f : profile.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return (T) found[0];
    }

    static ViewPager pager(DriverProfileActivity profile) {
        return (ViewPager) profile.findViewById(R.id.viewpager);
    }

    static View view(Fragment page, int id) {
        return page.getView().findViewById(id);
    }

    /** Row `position` of a list, once the list has that many rows. */
    static View row(Fragment page, int listId, int position) {
        ListView list = (ListView) view(page, listId);
        waitFor("row " + position, () -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        return list.getAdapter().getView(position, null, list);
    }

    /** Answers OK in the delete confirmation dialog. */
    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_OK).performClick();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** A file the test made, as a content Uri the way a gallery hands one back. */
    static Uri picked(String name, byte[] bytes) throws Exception {
        File file = new File(context().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        return Uri.parse("content://gallery.test" + file.getAbsolutePath());
    }

    /** Stands in for a gallery (and the media scanner): answers the picked file's path and content. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "_display_name"});
            cursor.addRow(new Object[]{uri.getPath(), uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /** As the media scanner: a scanned file keeps its Uri. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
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
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
