/*
 * Checks that QueuedInputStream hands out the bytes its reader thread queued, then fails with
 * IOException once the source has ended.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import org.junit.Test;

public class QueuedInputStreamTest {

    @Test
    public void bytesQueuedBeforeTheLinkEndsAreReadThenItFails() throws Exception {
        QueuedInputStream in = new QueuedInputStream(new ByteArrayInputStream(new byte[]{1, 2}));
        // Waits up to 5 s for the reader thread to drain the two-byte source, so both bytes are
        // queued before the read.
        in.reader.join(5000);
        byte[] got = new byte[2];
        assertEquals(2, in.read(got, 0, 2));
        assertEquals(2, got[1]);
        // With the queue empty and the source finished, read throws rather than returning -1.
        assertThrows(IOException.class, in::read);
    }
}
