/*
 * Describes one effect clip on a timeline: its sound name, source effect, and start and end
 * positions. computeOffset gives where playback should begin after a seek, and isExpired tells
 * whether a position is past the end.
 */
package com.garbeto.media.soundeffect.compose;

import com.garbeto.media.soundeffect.EffectType;
import com.garbeto.media.soundeffect.SoundEffect;

public class EffectTrack {
    private String name;
    private SoundEffect source;
    private long startTime;
    private long endTime;

    protected EffectType type = EffectType.Audio;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

        public long getStartTime() {
                return startTime;
        }

        public void setStartTime(long startTime) {
                this.startTime = startTime;
        }

        public long getEndTime() {
                return endTime;
        }

        public void setEndTime(long endTime) {
                this.endTime = endTime;
        }

        public SoundEffect getSource() {
    return source;
  }

  /**
   * Returns 0 when the move from lastPosition to position crosses startTime, and the offset into
   * the track when position lies in [startTime, endTime); otherwise -1. With start 1000 and end
   * 4000: 500 to 1200 gives 0, 1100 to 1500 gives 500, and any move to 4000 gives -1.
   */
  public long computeOffset(long lastPosition, long position) {
    if (lastPosition <= startTime && position > startTime) {
      return 0;
    }
    if (position >= startTime && position < endTime) {
      return position - startTime;
    }
    return -1;
  }

  public boolean isExpired(long position) {
    // An end time of 0 means the track never expires.
    if (endTime == 0) {
      return false;
    }
    if (position > endTime) {
      return true;
    }
    return false;
  }
}
