/*
 * Parses JSON status replies with StatusParser and checks that an NG reply keeps its error code
 * and message, and that the status is read as given for both NG and OK.
 */
package com.zennolor.ap.hebd.ford.api4;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class StatusParserTest {
    @Test
    public void ngReplyKeepsItsErrorAndMissingFieldsFallBackToNg() throws Exception {
        StatusParser parser = new StatusParser();
        StatusParser.StatusResult ng = parser.parse(new JSONObject("{\"status\":\"NG\",\"error_code\":\"E1\",\"error_msg\":\"bad\"}"));
        assertEquals("E1", ng.errorCode);
        assertEquals("bad", ng.errorMsg);
        // A reply that has a status but no error fields still parses.
        assertEquals("NG", parser.parse(new JSONObject("{\"status\":\"NG\"}")).status);
        assertEquals("OK", parser.parse(new JSONObject("{\"status\":\"OK\"}")).status);
    }
}
