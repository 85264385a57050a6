/*
 * Declares one release method for objects that free held resources.
 */
package com.garbeto.media.shortvideo.decoder;

/**
 * 可释放类接口
 */
public interface Releasable {

    void release();
    
}
