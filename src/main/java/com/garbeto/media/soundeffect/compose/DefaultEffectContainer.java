/*
 * Drives a set of effect tracks through one playback controller. Each seek walks the shared track
 * stack so the controller can start or stop each track. Only after that is the new position stored
 * on the controller, so its decisions compare against the previous seek. Completions from the
 * controller's players go out through the inherited notifier.
 */
package com.garbeto.media.soundeffect.compose;

import com.garbeto.media.soundeffect.EffectNotifier;
import com.garbeto.media.soundeffect.SoundEffect;

import java.util.List;
import java.util.Stack;

public class DefaultEffectContainer extends EffectNotifier implements Filter {

        private EffectPlaybackController controller;
        private TrackStack tracks;
        private long lastPosition = -1;
        /**
         * Attached to the controller in the constructor; hands each completed effect to the
         * notifier superclass.
         */
        private EffectCompleteListener listener = new EffectCompleteListener() {
                @Override
                public void onEffectComplete(SoundEffect effect) {
                        DefaultEffectContainer.super.notifyEffectComplete(effect);
                }
        };

        public DefaultEffectContainer() {
                tracks = new TrackStack();
                controller = new EffectController();
                controller.setListener(listener);
        }

        @Override
        public void seekTo(long needSeek) {
                // A repeated seek to the same position does nothing; lastPosition starts at -1, so
                // the first seek to any other position runs.
                if (needSeek == lastPosition) {
                        return;
                }
                Stack<EffectTrack> stack = tracks.getTracks();
                for (EffectTrack track : stack) {
                        controller.updatePlayback(track, needSeek);
                }
                controller.setPosition(needSeek);
                lastPosition = needSeek;
        }

        @Override
        public EffectPlaybackController getController() {
                return controller;
        }

        @Override
        public List<EffectTrack> getTracks() {
                // Returns the live stack held by TrackStack, so callers that add to it change this
                // container's tracks.
                return tracks.getTracks();
        }
}
