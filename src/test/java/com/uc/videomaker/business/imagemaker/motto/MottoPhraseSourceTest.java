/*
 * Checks that MottoPhraseSource, once its asset files have loaded in the background, gives each
 * motto type a phrase taken from its own file. The evening type reads the night file, and an
 * unknown type gives an empty string.
 */
package com.uc.videomaker.business.imagemaker.motto;

import static com.uc.videomaker.testing.Background.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.utils.files.AssetUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MottoPhraseSourceTest {

    @Test
    public void eachMottoIconDrawsALineOfItsFileAndEveningReadsNight() throws Exception {
        MottoPhraseSource source = new MottoPhraseSource();
        source.loadPhrases();
        // The files are read in the background; attitude is the last one.
        waitFor(() -> loaded(source));
        // Each pair holds the type asked for and the asset name expected under motto/.
        String[][] types = {{"love", "love"}, {"hindi", "hindi"}, {"morning", "morning"}, {"evening", "night"},
                {"sad", "sad"}, {"friendship", "friendship"}, {"funny", "funny"}, {"attitude", "attitude"}};
        for (String[] type : types) {
            List<String> lines = AssetUtils.readAssetLines(VideoMakerApplication.getContext(), "motto/" + type[1]);
            String phrase = source.pickRandomPhrase(type[0]);
            assertTrue(type[0] + ": " + phrase, !lines.isEmpty() && lines.contains(phrase));
        }
        assertEquals("", source.pickRandomPhrase("unknown"));
    }

    /**
     * Loading counts as done once attitude yields a non-null phrase. The NullPointerException
     * thrown before that point is taken to mean not loaded yet.
     */
    private static boolean loaded(MottoPhraseSource source) {
        try {
            return source.pickRandomPhrase("attitude") != null;
        } catch (NullPointerException notYet) {
            return false;
        }
    }
}
