/*
 * Unchecked wrapper that ReflectJson uses to rethrow any conversion failure.
 */
package com.uc.videomaker.utils.json;

public class JsonException extends RuntimeException {

    public JsonException(){}
    public JsonException(Throwable thr){
        super(thr);
    }
}
