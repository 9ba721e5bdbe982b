/*
 * Checks that TaskExecutor's singleton still delivers a progress callback after shutdown has been
 * called on it.
 */
package com.syvoria.util;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class TaskExecutorTest {

    @Test
    public void progressIsStillReportedAfterShutdown() throws Exception {
        CountDownLatch reported = new CountDownLatch(1);
        TaskExecutor.getInstance().shutdown();
        TaskExecutor.getInstance().reportProgress(1, 2, (progress, max) -> reported.countDown());
        // The latch reaching zero within 5 s shows that the callback ran after the shutdown.
        assertTrue(reported.await(5, TimeUnit.SECONDS));
    }
}
