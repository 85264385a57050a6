/*
 * Checks that the shared MetaDataBuilder collects top-level and grouped key/value pairs into one
 * JSON object, returned as Base64 text. Null values are dropped, and a null group puts the key at
 * the top level.
 */
package com.garbeto.media.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetaDataBuilderTest {

    @Test
    public void buildsGroupedJsonAsBase64() throws Exception {
        MetaDataBuilder builder = MetaDataBuilder.getInstance();
        // getInstance hands back a shared builder, so entries from earlier tests are cleared first
        // or they would show up in the JSON.
        builder.reset();
        builder.put("device", "pixel");
        builder.put("ignored", null);
        builder.putInGroup("transcode", "org-size", "1280x720");
        builder.putInGroup("transcode", "deg-br", "90-4000");
        // With a null group the key lands at the top level, read back below as the number 1.
        builder.putInGroup(null, "top", 1);
        // A group key holding a plain value is replaced by an object.
        builder.put("gles", "old");
        builder.putInGroup("gles", "ver", "3");

        // Base64.DEFAULT undoes toBase64's encoding, giving the JSON text.
        JSONObject json = new JSONObject(new String(Base64.decode(builder.toBase64(), Base64.DEFAULT)));

        assertEquals("pixel", json.getString("device"));
        assertFalse(json.has("ignored"));
        assertEquals("1280x720", json.getJSONObject("transcode").getString("org-size"));
        assertEquals("90-4000", json.getJSONObject("transcode").getString("deg-br"));
        assertEquals(1, json.getInt("top"));
        assertEquals("3", json.getJSONObject("gles").getString("ver"));
    }
}
