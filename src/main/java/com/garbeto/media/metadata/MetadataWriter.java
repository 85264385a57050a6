package com.garbeto.media.metadata;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Writes a copy of an MP4 with the metadata text in a top-level 'uuid' box after the file's own
 * boxes, so no sample offset moves and readers skip it.
 */
public class MetadataWriter {
    private static final UUID BOX_TYPE = UUID.nameUUIDFromBytes("com.garbeto.media.metadata".getBytes(StandardCharsets.UTF_8));

    public void write(Context context, String input, String output, String metadata) throws IOException {
        byte[] text = metadata.getBytes(StandardCharsets.UTF_8);
        try (InputStream in = new FileInputStream(input);
             DataOutputStream out = new DataOutputStream(new FileOutputStream(output))) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            out.writeInt(8 + 16 + text.length);
            out.writeBytes("uuid");
            out.writeLong(BOX_TYPE.getMostSignificantBits());
            out.writeLong(BOX_TYPE.getLeastSignificantBits());
            out.write(text);
        }
    }
}
