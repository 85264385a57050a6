/*
 * Tests EffectPipeline drawing a Falcon effect file. render() sets the pipeline up in a fixed
 * order: addPath, setClock, onSizeChanged, then one process call with the clock at 40. It also
 * requires process to return the input texture id. currentEffect reaches the private processor and
 * falcon fields by reflection to read Falcon's current effect. A readable effect file must become
 * current with exactly one clock read, and a missing one must leave no current effect.
 */
package com.garbeto.media.shortvideo.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elverix.falcon2.DefaultFalconTest;
import com.elverix.falcon2.Falcon;
import com.elverix.falcon2.base.IClock;
import com.garbeto.media.engine.EffectEngine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DefaultFalconTest.ShadowAudioOutput.class)
public class EffectPipelineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The frame clock a template render hands over: it counts how often Falcon reads it.
     */
    private static class FrameClock implements IClock {
        /**
         * The value every time() call returns; tests set it before drawing.
         */
        long now;
        /**
         * Counts only time() calls, as the other clock methods do nothing.
         */
        int reads;

        @Override public void init() { }
        @Override public void adjust(long time) { }
        @Override public void update() { }
        @Override public long time() { reads++; return now; }
        @Override public void pause() { }
        @Override public void resume() { }
    }

    /**
     * JUnit creates a new instance per test, so reads starts at 0 in each test.
     */
    private final FrameClock clock = new FrameClock();

    /**
     * Set up as the template generator does: the effect file, the clock, the size, then a frame.
     */
    private EffectPipeline render(String effectPath, int texture) {
        EffectPipeline pipeline = new EffectPipeline(RuntimeEnvironment.getApplication());
        pipeline.addPath(effectPath);
        pipeline.setClock(clock);
        pipeline.onSizeChanged(720, 1280);
        // Set before process so that any clock read during the frame sees 40.
        clock.now = 40;
        // Both tests expect the input texture id back, whether or not the effect loaded.
        assertEquals(texture, pipeline.process(720, 1280, texture, 40000));
        return pipeline;
    }

    private static String currentEffect(EffectPipeline pipeline) {
        // The field names are plain strings, so renaming either field breaks this at run time, not
        // at compile time.
        EffectEngine engine = ReflectionHelpers.getField(pipeline, "processor");
        Falcon falcon = ReflectionHelpers.getField(engine, "falcon");
        return falcon.getState().getCurrentEffect();
    }

    @Test
    public void aTemplatesEffectIsDrawnThroughFalconAtTheClocksTime() throws IOException {
        File effect = folder.newFile("falcon.json");
        // The smallest effect: a name and an empty layer list.
        Files.write(effect.toPath(), "{\"name\": \"template\", \"layers\": []}".getBytes());
        EffectPipeline pipeline = render(effect.getPath(), 7);
        assertEquals(effect.getPath(), currentEffect(pipeline));
        // One frame drawn must cost exactly one read of the clock.
        assertEquals(1, clock.reads);
    }

    @Test
    public void aMissingEffectFileIsDroppedAndTheFramePassesThrough() {
        // The parent folder "gone" is never created, so the file cannot exist.
        EffectPipeline pipeline = render(new File(folder.getRoot(), "gone/falcon.json").getPath(), 9);
        assertNull(currentEffect(pipeline));
    }
}
