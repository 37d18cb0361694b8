/*
 * Checks that App.printVersion equals the aim.version system property, which must be set for the
 * test to pass.
 */
package com.app.aim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class AppTest {

    @Test
    public void printVersionReturnsThePomVersion() throws Exception {
        String pomVersion = System.getProperty("aim.version");
        assertNotNull(pomVersion);
        assertEquals(pomVersion, new App().printVersion());
    }
}
