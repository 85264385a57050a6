/*
 * Robolectric tests of DefaultFalcon, driven through a Falcon built on it. The audio manager is
 * shadowed to report fixed output properties, and a fake clock counts its updates. The tests check
 * that setEffect, addEffect, removeEffect and setBeautyParam change nothing loaded until glProcess
 * runs. They read the engine's private effectList map and effect id fields by reflection to see
 * what was loaded and when ids change.
 */
package com.elverix.falcon2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;

import com.elverix.falcon2.base.IClock;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DefaultFalconTest.ShadowAudioOutput.class)
public class DefaultFalconTest {

    /**
     * The device's audio output properties, which DefaultFalcon reads when it is created.
     */
    @Implements(AudioManager.class)
    public static class ShadowAudioOutput extends ShadowAudioManager {
        @Implementation
        protected String getProperty(String key) {
            // Values come as strings, as AudioManager.getProperty returns them; any other key
            // gives null.
            if (AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key)) {
                return "48000";
            }
            return AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER.equals(key) ? "192" : null;
        }
    }

    private DefaultFalcon engine;
    private Falcon falcon;
    private int clockUpdates;

    @Before
    public void setUp() {
        engine = new DefaultFalcon(RuntimeEnvironment.getApplication());
        engine.setTimer(new IClock() {
            @Override public void init() { }
            @Override public void adjust(long time) { }
            @Override public void update() { clockUpdates++; }
            // Time advances 40 per update, so it reads 0 until the first update.
            @Override public long time() { return 40L * clockUpdates; }
            @Override public void pause() { }
            @Override public void resume() { }
        });
        // Tests call falcon and then inspect engine and clockUpdates.
        falcon = new Falcon(engine);
    }

    private Map<String, Long> effects() {
        // Maps each resolved falcon.json path to the id it was loaded under; ids above 0 mark
        // loaded effects.
        return ReflectionHelpers.getField(engine, "effectList");
    }

    @Test
    public void queuedCommandsAreAppliedOnTheNextDraw() {
        falcon.setEffect("assets://effects/rain/");
        falcon.addEffect("file:///sdcard/sticker");
        BeautyParam beauty = new BeautyParam();
        beauty.enableBeauty = true;
        beauty.buff = 0.5f;
        falcon.setBeautyParam(beauty);
        assertEquals("effects/rain/falcon.json", falcon.getState().getCurrentEffect());
        assertTrue(effects().isEmpty());

        // glProcess hands back the input texture id, 7 here.
        assertEquals(7, falcon.glProcess(7, 720, 1280, 720));

        // One draw advances the clock exactly once.
        assertEquals(1, clockUpdates);
        assertTrue(effects().get("effects/rain/falcon.json") > 0);
        assertTrue(effects().get("/sdcard/sticker/falcon.json") > 0);
        assertTrue((long) ReflectionHelpers.getField(engine, "beautyEffectId") > 0);
        assertTrue((long) ReflectionHelpers.getField(engine, "smallFaceEffectId") > 0);
    }

    @Test
    public void aPositionWithoutAnEffectPathIsIgnored() {
        // A position with a null effect path must not break the following draw.
        falcon.setEffectPosition(null, 0.5f, 0.5f, 0f);
        assertEquals(7, falcon.glProcess(7, 720, 1280, 720));
    }

    @Test
    public void theSameEffectIsNotReappliedUntilTheEngineIsDestroyed() {
        falcon.setEffect("effects/rain");
        falcon.glProcess(1, 720, 1280, 720);
        long id = effects().get("effects/rain/falcon.json");

        // A path that already ends in falcon.json resolves to the same key, so the loaded id stays
        // the same.
        falcon.setEffect("effects/rain/falcon.json");
        falcon.glProcess(1, 720, 1280, 720);
        assertEquals(id, (long) effects().get("effects/rain/falcon.json"));

        // Destroying clears the current effect and every loaded entry.
        falcon.glDestroy();
        assertNull(falcon.getState().getCurrentEffect());
        assertTrue(effects().isEmpty());

        falcon.setEffect("effects/rain");
        // Removing an effect that was never added is harmless, and rain is loaded again under a
        // new id.
        falcon.removeEffect("effects/other");
        falcon.glProcess(1, 720, 1280, 720);
        assertNotEquals(id, (long) effects().get("effects/rain/falcon.json"));

        // removeEffect takes the folder path and unloads the effect resolved from it.
        falcon.removeEffect("effects/rain");
        falcon.glProcess(1, 720, 1280, 720);
        assertTrue(effects().isEmpty());
    }
}
