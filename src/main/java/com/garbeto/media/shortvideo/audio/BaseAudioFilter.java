package com.garbeto.media.shortvideo.audio;

import com.garbeto.media.facade.processor.EmptyMarker;
import com.garbeto.media.facade.record.RecordConfig;
import com.garbeto.media.soundeffect.compose.EffectManager;
import com.garbeto.media.soundeffect.compose.Filter;

public abstract class BaseAudioFilter {
    protected EffectManager filterChain = new EffectManager();

    private Filter recordEffect;
    private Filter effect;

    public void setRecordConfig(RecordConfig config) {
        // A null config removes the current record filter. A non-null config puts its filter in
        // the chain in place of the current one.
        if (config != null) {
            //录音特效
            filterChain.removePlayer(recordEffect);
            recordEffect = config.getFilter();
            filterChain.addPlayer(recordEffect);
        } else if (recordEffect != null) {
            filterChain.removePlayer(recordEffect);
            recordEffect = null;
        }
    }

    public void setEffect(EmptyMarker effect) {
        // Anything that isn't a Filter, including null, removes the current effect.
        if (effect instanceof Filter) {
            filterChain.removePlayer(this.effect);
            this.effect = (Filter) effect;
            filterChain.addPlayer(this.effect);
        } else {
            filterChain.removePlayer(this.effect);
            this.effect = null;
        }
    }
}
