/*
 * Checks that the Glide singleton built for the test application uses the decode format the app's
 * Glide module sets, reading Glide's private decodeFormat field by reflection.
 */
package com.velvevia.lagu_letto_band.lengkap_offline;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideStartedInTheAppTakesTheModulesDecodeFormat() throws Exception {
        final Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDeclaredField throws NoSuchFieldException if Glide has no field of this name.
        final Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
