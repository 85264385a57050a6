/*
 * install registers the provider under MediaStore.AUTHORITY, so content-resolver calls on media
 * URIs reach its in-memory SQLite table. addCameraImages writes PNG files, inserts their rows
 * through the resolver and then refreshes the app's image cache. Every URI goes to the same table,
 * so query, update and delete treat all collections alike.
 */
package com.uc.videomaker.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.common.media.MediaScanner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;

/**
 * The device's media store for tests: one SQLite table behind content://media/external/{file,images/media,
 * video/media}, which fills _size from the file as the platform's provider does.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Created in onCreate; its rows live only as long as this provider instance.
     */
    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Writes count camera-roll pictures of noise (which passes the camera roll's 10 KB floor), newest first
     * in the images, and refreshes the app's image cache; their paths.
     */
    public static List<String> addCameraImages(int count, int width, int height) throws IOException {
        File dir = new File(VideoMakerApplication.getContext().getCacheDir(), "camera");
        dir.mkdirs();
        // The fixed seed gives the same pixels on every run.
        Random random = new Random(7);
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    image.setRGB(x, y, random.nextInt());
                }
            }
            File file = new File(dir, "img" + i + ".png");
            ImageIO.write(image, "png", file);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // Dates count down from 1000, so for count 3 they are 1000, 999 and 998, and img0
            // sorts newest.
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, 1000 - i);
            VideoMakerApplication.getContext().getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            paths.add(file.getAbsolutePath());
        }
        // The gallery cache is process-wide; the start's image query fills it in the app.
        MediaScanner.refreshImageCache();
        return paths;
    }

    @Override
    public boolean onCreate() {
        // A null path opens a database held in memory only.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, _size INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, width INTEGER, height INTEGER, duration INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The URI is ignored. Projection, selection and sort go straight to SQLite, so they must
        // use the column names created in onCreate.
        return db.query("files", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        if (path != null && !values.containsKey(MediaStore.MediaColumns.SIZE)) {
            // Only a caller-supplied size overrides the file's length. A missing file gives length
            // 0.
            values.put(MediaStore.MediaColumns.SIZE, new File(path).length());
        }
        // SQLiteDatabase.insert returns -1 when the row is rejected, and that -1 becomes the
        // returned id.
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("files", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("files", values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
