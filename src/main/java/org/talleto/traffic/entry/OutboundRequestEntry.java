/*
 * Holds one outbound HTTP request, created through the builder, and renders it via toString as one
 * pipe-separated line. The line holds the UTC timestamp, trace id, repository, user, method, URL,
 * status, request and response lengths, and duration; metadata is carried but not printed.
 */
package org.talleto.traffic.entry;

import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.Getter;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.MDC;

@Getter
@Builder
public class OutboundRequestEntry {

    private final String repoName;
    private final String userName;
    private final String method;
    private final String url;
    private final int statusCode;
    private final long requestContentLength;
    private final long responseContentLength;
    private final long duration;
    private final Map<String, Object> metadata;

    /**
     * Set when the object is constructed, so the printed time is the creation time rather than the
     * print time.
     */
    private final long currentTime = System.currentTimeMillis();
    private final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZoneUTC();

    public String getFormattedDate() {
        return dateTimeFormatter.print(currentTime);
    }

    public String getTraceId() {
        return Optional.ofNullable(MDC.get("uber-trace-id")).orElse("");
    }

    public String getUserName() {
        return Optional.ofNullable(userName).orElse("");
    }

    @Override
    public String toString() {
        // The trace id is read from the calling thread's MDC at print time. A null user name or
        // trace id prints as empty, but other null strings print as "null".
        return String.join("|",
                getFormattedDate(),
                getTraceId(),
                repoName,
                getUserName(),
                method,
                url,
                String.valueOf(statusCode),
                String.valueOf(requestContentLength),
                String.valueOf(responseContentLength),
                String.valueOf(duration));
    }
}
