/*
 * Checks that the Robolectric application starts with its engine libraries loaded and registers
 * itself as the instance that getInstance returns.
 */
package org.belrito.common.application;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientCommonApplicationTest {

    @Test
    public void startsWithTheEngineLibrariesLoaded() {
        assertTrue(ClientCommonApplication.areLibsLoaded());
        // onCreate only goes on (and registers the instance) when the libraries loaded
        assertSame(RuntimeEnvironment.getApplication(), ClientCommonApplication.getInstance());
    }
}
