package com.uc.videomaker.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.uc.videomaker.utils.files.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Scanner;

/**
 * Works on the device's storage for share tests, and the checks on the Intent a share starts.
 */
public class SharedFiles {

    /**
     * Writes a work in Media/ under the app's external folder, where PathConfig puts it. FileProvider keeps
     * an authority's roots in a static map, so the roots of an earlier test's storage are dropped first.
     */
    public static String writeWork(String name, String content) throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        String path = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.uc.videomaker/Media/" + name).getAbsolutePath();
        FileUtils.writeStringToFile(path, content);
        return path;
    }

    /** The Intent sends the file to the app as a content URI that the app may read and that reads back. */
    public static void assertShareIntent(Context context, Intent sent, String type, String pkg, String content)
            throws Exception {
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(type, sent.getType());
        assertEquals(pkg, sent.getPackage());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.uc.videomaker.provider", uri.getScheme() + "://" + uri.getAuthority());
        InputStream in = context.getContentResolver().openInputStream(uri);
        assertEquals(content, new Scanner(in).useDelimiter("\\A").next());
        in.close();
    }
}
