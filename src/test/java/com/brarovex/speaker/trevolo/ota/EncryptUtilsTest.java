/*
 * Checks that toMD5_16 returns the middle 16 of the 32 hex characters of the MD5 digest, positions
 * 8 through 23.
 */
package com.brarovex.speaker.trevolo.ota;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptUtilsTest {

    @Test
    public void md5_16IsTheMiddleOfTheHexDigest() {
        // MD5("hello") = 5d41402abc4b2a76b9719d911017c592
        assertEquals("bc4b2a76b9719d91", EncryptUtils.toMD5_16("hello"));
    }
}
