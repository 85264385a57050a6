package com.garbeto.media.render;

import com.garbeto.media.gl.FrameReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads rendered frames back and hands the pixels to a video encoder
 */
public class FrameCopier {

    private FrameReader frameReader;
    private VideoEncoder frameSink;

    /**
     * Passes the texture to read from on to the frame reader
     * @param target
     *            The texture id
     */
    public void setTextureTarget(int target) {
        frameReader.setTarget(target);
    }

    /**
     * This polls the last rendered frame
     */
    public void copyFrame() {
        // The reader is bound only when the sink's start() returns true.
        if (frameSink.start()) {
            frameReader.bind();
        }
        frameReader.unbind();
        if (frameReader.isReady()) {
            ByteBuffer data = frameReader.getBuffer();
            // The copy is big-endian, the ByteBuffer default, while the source is read as
            // little-endian. This reverses each 4-byte group: bytes 1,2,3,4 become 4,3,2,1.
            ByteBuffer copy = ByteBuffer.allocate(data.capacity());
            // This also switches the source buffer's byte order.
            copy.asIntBuffer().put(data.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer());
            frameSink.pushFrame(copy.array(), frameReader.getWidth(), frameReader.getHeight());
        }
    }
}
