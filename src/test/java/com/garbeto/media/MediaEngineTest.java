/*
 * Checks that MediaEngine.init starts the Falcon SDK: before it, extra data set on Falcon is not
 * kept; after it, the data is kept, and Falcon reports version code 20200 and the application
 * context.
 */
package com.garbeto.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elverix.falcon2.Falcon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaEngineTest {

    @Test
    public void initStartsFalconSoExtraDataIsKept() {
        // Falcon's state is static, so it is reset first to keep the opening check independent of
        // other tests.
        Falcon.unInitSDK();
        // Before the engine is initialised, extra data is dropped.
        Falcon.setExtraData("disable_detector", "1");
        assertNull(Falcon.getExtraData("disable_detector"));

        MediaEngine.init(RuntimeEnvironment.getApplication());
        Falcon.setExtraData("disable_detector", "1");

        assertEquals("1", Falcon.getExtraData("disable_detector"));
        assertEquals(20200, Falcon.getVersionCode());
        assertEquals(RuntimeEnvironment.getApplication(), Falcon.getApplicationContext());
    }
}
