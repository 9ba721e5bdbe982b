/*
 * Round-trips the sensale messages. A SensaleRequest is serialized to JSON and searched for its
 * dashed key. A reply in a UTF-8 stream is then parsed into SensaleListResult, whose dashed keys
 * such as new-sid and sensale-list land in camel-case fields.
 */
package com.syvoria.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class SensaleJsonTest {

    @Test
    public void queryIsWrittenWithDashedKeysAndListIsReadBack() {
        SensaleRequest request = new SensaleRequest();
        request.auth3 = new SensaleRequest.AuthInfo();
        request.auth3.uid = "u1";
        request.auth3.sid = "s=1";
        request.sensaleQuery = "list";
        String json = request.toJson();
        assertTrue(json, json.contains("\"sensale-query\":\"list\""));
        // Matching the literal s=1 requires the '=' in the sid to be written as-is, not as an
        // escape sequence.
        assertTrue(json, json.contains("\"sid\":\"s=1\""));

        String reply = "{\"result\":\"OK\",\"auth3\":{\"new-sid\":\"n2\"},"
                + "\"sensale-list\":[{\"id\":\"7\",\"codper\":\"12\",\"descr\":\"Casa\"}]}";
        SensaleListResult result = SensaleListResult.fromJson(
                new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));
        assertEquals("n2", result.auth3.newSid);
        assertEquals(1, result.sensaleList.length);
        assertEquals("Casa", result.sensaleList[0].descr);
    }
}
