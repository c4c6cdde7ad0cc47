package org.talleto.traffic;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Map;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.talleto.common.ConstantValues;
import org.talleto.traffic.entry.OutboundRequestEntry;

@UtilityClass
@Slf4j
public class OutboundRequestLogger {

    public static void log(String repoName, String userName, String method, String url, int statusCode,
            long requestContentLength, long responseContentLength, long duration, boolean usesAuth) {
        OutboundRequestEntry outboundRequestEntry = createEntry(repoName, userName, method, url,
                statusCode, requestContentLength, responseContentLength, duration, usesAuth);
        logEntry(outboundRequestEntry);
    }

    public static void logFailingRequestWithoutResponse(String repoKey,
            String username, HttpRequestBase request, long requestStartTime, boolean usesAuth, Exception exceptionThrown) {
        // requestStartTime must be epoch milliseconds, as from System.currentTimeMillis, or the
        // duration is meaningless.
        long duration = System.currentTimeMillis() - requestStartTime;
        String method = request.getMethod();
        String url = request.getURI().toString();
        int statusCode = getStatusCodeFromRequestWithoutResponse(exceptionThrown);
        // Both lengths are 0 because no response was received and no body size is known.
        log(repoKey, username, method, url,
                statusCode, 0, 0, duration, usesAuth);
    }

    private static OutboundRequestEntry createEntry(String repoName, String userName, String method, String url,
            int statusCode, long requestContentLength, long responseContentLength, long duration, boolean usesAuth) {

        OutboundRequestEntry.OutboundRequestEntryBuilder builder = OutboundRequestEntry.builder()
                .repoName(repoName)
                .userName(userName)
                .method(method)
                .url(url)
                .statusCode(statusCode)
                .requestContentLength(requestContentLength)
                .responseContentLength(responseContentLength)
                .duration(duration);

        // usesAuth only reaches the log through this metadata, so it is dropped when the flag is
        // off.
        if (ConstantValues.remoteRepoRequestAdditionalLogFieldsEnabled.getBoolean()) {
            // Map.of rejects null values, but getHost never returns null and usesAuth is
            // autoboxed, so a bad url cannot make this throw.
            builder.metadata(Map.of("auth", usesAuth, "host", getHost(url)));
        }

        return builder.build();
    }

    private static void logEntry(OutboundRequestEntry outboundRequestEntry) {
        // The eleven placeholders map to the eleven arguments by position, so reorder or add both
        // together.
        log.info("{}|{}|{}|{}|{}|{}|{}|{}|{}|{}|{}",
                outboundRequestEntry.getFormattedDate(),
                outboundRequestEntry.getTraceId(),
                outboundRequestEntry.getRepoName(),
                outboundRequestEntry.getUserName(),
                outboundRequestEntry.getMethod(),
                outboundRequestEntry.getUrl(),
                outboundRequestEntry.getStatusCode(),
                outboundRequestEntry.getRequestContentLength(),
                outboundRequestEntry.getResponseContentLength(),
                outboundRequestEntry.getDuration(),
                outboundRequestEntry.getMetadata());
    }

    private static int getStatusCodeFromRequestWithoutResponse(Exception ex) {
        // A connect or socket timeout maps to 408; anything else, such as a refused connection,
        // maps to 500.
        return (ex instanceof ConnectTimeoutException || ex instanceof SocketTimeoutException) ?
                HttpStatus.SC_REQUEST_TIMEOUT : HttpStatus.SC_INTERNAL_SERVER_ERROR;
    }

    private static String getHost(String url) {
        try {
            URI uri = new URI(url);
            // A relative url such as /a/b parses but has no host, so it yields an empty string.
            return uri.getHost() != null ? uri.getHost() : "";
        } catch (Exception e) {
            // A malformed url is only logged at debug level and yields an empty host, so the
            // request is still logged.
            log.debug("Failed to parse host url", e);
        }
        return "";
    }
}
