/*
 * Checks, under Robolectric, that CrayonFactory hands out a new Crayon once a setting changes
 * after a first create. It also checks that RandomGenerator's sequence restarts with its seed and
 * that nextInt keeps within its bound.
 */
package com.zenvitec.ci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrayonTest {

    @Test
    public void cachedCrayonMatchesEverySetting() {
        CrayonFactory factory = new CrayonFactory();
        factory.mixingRate = 0.5f;
        factory.granularity2 = 0.1f;
        Crayon first = factory.create();
        // Only edgeAlpha2 changes between the two create calls, so a cache that ignored it would
        // hand back first.
        factory.edgeAlpha2 = 100;
        assertNotSame(first, factory.create());
    }

    @Test
    public void randomSequenceRestartsWithItsSeedAndStaysInRange() {
        RandomGenerator fresh = new RandomGenerator();
        fresh.setSeed(7);
        float expected = fresh.nextGaussian();
        RandomGenerator used = new RandomGenerator();
        used.nextGaussian();
        // Reseeding after a draw must restart the sequence, so the first value has to equal a
        // fresh generator's exactly, with zero tolerance.
        used.setSeed(7);
        assertEquals(expected, used.nextGaussian(), 0f);

        // the state whose next value is the largest one
        used.seed = 722641702;
        // The seed field is written directly to reach that state, and the bound of 10 must hold
        // even there.
        assertTrue(used.nextInt(10) < 10);
    }
}
