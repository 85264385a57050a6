package com.garbeto.media.facade.effect;

import com.garbeto.media.facade.processor.TimeRemapper;

/**
 * The slow-motion effect: a window stretched while the rest of the clip keeps its length.
 */
public class SlowEffect extends TimeRemapper {
}
