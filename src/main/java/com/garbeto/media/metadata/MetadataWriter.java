package com.garbeto.media.metadata;

import android.content.Context;

import com.garbeto.media.utils.FileUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
        if (!FileUtil.copyFile(new File(input), new File(output))) {
            throw new IOException("can't copy " + input + " to " + output);
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(output, true))) {
            out.writeInt(8 + 16 + text.length);
            out.writeBytes("uuid");
            out.writeLong(BOX_TYPE.getMostSignificantBits());
            out.writeLong(BOX_TYPE.getLeastSignificantBits());
            out.write(text);
        }
    }
}
