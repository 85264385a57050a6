package com.garbeto.media.facade.effect;

import com.garbeto.media.facade.processor.SpeedSegment;

/**
 * The repeat effect: a window played again at rising speeds.
 */
public class RepeatEffect extends SpeedSegment {
}
