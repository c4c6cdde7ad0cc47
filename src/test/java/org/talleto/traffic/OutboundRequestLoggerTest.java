/*
 * Tests OutboundRequestLogger by attaching an in-memory Logback appender to its logger, so that
 * each call's event can be read as formatted text or as raw arguments. The formatted message is
 * split on '|' into fields. The tests fix the field order, the timestamp format, the map added
 * when the additional-log-fields flag is on, and the status codes logged for requests that failed
 * without a response. After each test the appender is detached, the flag property is cleared and
 * the trace id is removed from MDC, so no state reaches later tests.
 */
package org.talleto.traffic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

class OutboundRequestLoggerTest {

    /**
     * This is the system property that ConstantValues.remoteRepoRequestAdditionalLogFieldsEnabled
     * reads; it is on only when its value is "true".
     */
    private static final String FLAG = "talleto.remoteRepoRequestAdditionalLogFieldsEnabled";
    /**
     * The cast to Logback's Logger is needed to attach appenders, and it only works while Logback
     * is the SLF4J binding.
     */
    private final Logger logger = (Logger) LoggerFactory.getLogger(OutboundRequestLogger.class);
    private final ListAppender<ILoggingEvent> appender = new ListAppender<>();

    @BeforeEach
    void capture() {
        // The appender must be started, or Logback ignores the events handed to it.
        appender.start();
        logger.addAppender(appender);
    }

    @AfterEach
    void release() {
        logger.detachAppender(appender);
        // System properties are JVM-wide and the flag is read on each call, so leaving it set
        // would change the output of later tests.
        System.clearProperty(FLAG);
        MDC.remove("uber-trace-id");
    }

    /**
     * Requires exactly one event. The limit -1 keeps trailing empty fields, so "a||" splits into
     * three fields, not one.
     */
    private List<String> fields() {
        assertEquals(1, appender.list.size());
        return List.of(appender.list.get(0).getFormattedMessage().split("\\|", -1));
    }

    @Test
    void logsOneLineWithFieldsInOrder() {
        MDC.put("uber-trace-id", "trace-7");
        // Nine arguments give eleven fields: the timestamp, the MDC trace id, then the arguments
        // in order without the final boolean. A null username prints as an empty field, and with
        // the flag off the last field is the text "null".
        OutboundRequestLogger.log("remote", null, "GET", "https://host.test/a.jar", 200, 5, 2048, 35, true);

        List<String> fields = fields();
        assertEquals(List.of("trace-7", "remote", "", "GET", "https://host.test/a.jar", "200", "5", "2048", "35", "null"),
                fields.subList(1, 11));
        // The timestamp must be UTC with milliseconds: date, 'T', time, three-digit fraction, then
        // 'Z'.
        assertTrue(fields.get(0).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
    }

    @Test
    void flagAddsAuthAndHostAsLastField() {
        // With the flag on, argument 10 of each event becomes a map of the boolean argument under
        // "auth" and the URL's host under "host".
        System.setProperty(FLAG, "true");
        OutboundRequestLogger.log("remote", "admin", "GET", "https://host.test/a.jar", 200, 0, 1, 1, true);
        // A relative URL has no host, so "host" is expected to be the empty string.
        OutboundRequestLogger.log("remote", "admin", "PUT", "relative/path", 201, 1, 0, 1, false);

        assertEquals(2, appender.list.size());
        assertEquals(Map.of("auth", true, "host", "host.test"), appender.list.get(0).getArgumentArray()[10]);
        assertEquals(Map.of("auth", false, "host", ""), appender.list.get(1).getArgumentArray()[10]);
        String line = appender.list.get(0).getFormattedMessage();
        // The map is printed through its toString as the last field, right after the last numeric
        // argument, here 1.
        assertTrue(line.endsWith("|1|" + appender.list.get(0).getArgumentArray()[10]), line);
    }

    @Test
    void failingRequestLogs408ForTimeoutsAnd500Otherwise() {
        HttpGet request = new HttpGet("https://host.test/b.jar");
        // The start time is 50 ms in the past, so the duration worked out from it must be at least
        // 50.
        long start = System.currentTimeMillis() - 50;
        OutboundRequestLogger.logFailingRequestWithoutResponse("remote", "admin", request, start, false,
                new ConnectTimeoutException("connect"));
        List<String> fields = fields();
        // A ConnectTimeoutException logs status 408 and zero for both size fields, since no
        // response arrived; field 9 is the elapsed time.
        assertEquals(List.of("GET", "https://host.test/b.jar", "408", "0", "0"), fields.subList(4, 9));
        assertTrue(Long.parseLong(fields.get(9)) >= 50);

        // Clearing the captured list lets fields() check only the next event.
        appender.list.clear();
        OutboundRequestLogger.logFailingRequestWithoutResponse("remote", "admin", request, start, false,
                new SocketTimeoutException("read"));
        assertEquals("408", fields().get(6));

        appender.list.clear();
        OutboundRequestLogger.logFailingRequestWithoutResponse("remote", "admin", request, start, false,
                new IllegalStateException("boom"));
        assertEquals("500", fields().get(6));
    }
}
