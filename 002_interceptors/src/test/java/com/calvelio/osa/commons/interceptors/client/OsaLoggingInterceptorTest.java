/*
 * Checks that the client logging interceptor keeps excluded headers and sensitive payload fields
 * out of the request log. It does this by capturing what the logger writes to standard error and
 * searching that text.
 */
package com.calvelio.osa.commons.interceptors.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class OsaLoggingInterceptorTest {

    @Test
    void requestLogMasksSensitiveElementsAndDropsExcludedHeaders() {
        // The first argument is null, the second set names the headers to drop and the third names
        // the payload elements to mask; both sets are lower case, while the header key is
        // 'Authorization'.
        OsaLoggingInterceptor interceptor = new OsaLoggingInterceptor(null, Set.of("authorization"), Set.of("password"));
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Authorization", "Basic c2VjcmV0");

        // simplelogger.properties sets this package to debug, which logs the payload too
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The simple logger writes to System.err, so the stream is swapped for a buffer and
        // restored in the finally block even when logRequest throws.
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            interceptor.logRequest("7", "{\"user\":\"ann\",\"password\":\"s3cr3t\"}", headers, "application/json",
                "http://127.0.0.1/odata/Users", "POST");
        } finally {
            System.setErr(err);
        }

        String log = out.toString(StandardCharsets.UTF_8);
        // The logged header map keeps only Accept, with each value shown as a list.
        assertTrue(log.contains("Headers: {Accept=[application/json]}"), log);
        assertTrue(log.contains("\"user\":\"ann\""), log);
        assertFalse(log.contains("s3cr3t"), log);
        assertFalse(log.contains("c2VjcmV0"), log);
    }
}
