package com.garbeto.media.facade.record;

public enum RecordMode {
    MAIN,

    // PK模式录制视频
    DUET,

    // PK模式录制视频,无上补块
    DUET_NO_UP_PADDING,

    // 跟拍主录制
    FOLLOW_SHOOT_MAIN_RECORD,

    // 跟拍主播放
    FOLLOW_SHOOT_MAIN_PLAY;

    /**
     * Both duet variants count as duet, and both follow-shoot variants count as follow-shoot.
     */
    public boolean isDuet() {
        return this == RecordMode.DUET
                || this == RecordMode.DUET_NO_UP_PADDING;
    }

    public boolean isFollowShoot() {
        return this == RecordMode.FOLLOW_SHOOT_MAIN_RECORD
                || this == RecordMode.FOLLOW_SHOOT_MAIN_PLAY;
    }

    /**
     * Duet videos put two frames side by side in a square one.
     */
    public boolean isSquare() {
        return isDuet();
    }

    public boolean isDuetLayout() {
        return isDuet();
    }

    /**
     * Follow-shoot shows the second video as a picture in picture.
     */
    public boolean isPipLayout() {
        return isFollowShoot();
    }
}
