package com.zenvitec.mazec;

import org.junit.After;
import org.junit.Before;

/**
 * A test with the keyboard's service hosted as the system would host it; each test starts input.
 */
public abstract class HostedTest {
    protected ImeHarness host;

    @Before
    public void createService() throws Exception {
        host = new ImeHarness();
    }

    @After
    public void destroyService() {
        host.close();
    }
}
