/*
 * Tests TrafficEntry's pipe-separated toString and how TrafficTarget maps from RedirectType. A
 * shared builder preset fills the download fields. Each test then adds a trace id, a redirect
 * target or the setter-only fields and checks where they land in the split line. The MDC trace id
 * is removed after each test, because one test relies on it as the fallback.
 */
package org.talleto.traffic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.jfrog.storage.binstore.ifc.RedirectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.talleto.traffic.TrafficEntry.TrafficAction;
import org.talleto.traffic.TrafficEntry.TrafficActor;
import org.talleto.traffic.TrafficEntry.TrafficTarget;

class TrafficEntryTest {

    @AfterEach
    void clearMdc() {
        MDC.remove("uber-trace-id");
    }

    /**
     * Its sizes 3, 2 and 1 are expected in fields 7, 8 and 9, in that order.
     */
    private static TrafficEntry.TrafficEntryBuilder download() {
        return TrafficEntry.builder().action(TrafficAction.DOWNLOAD).actor(TrafficActor.XRAY)
                .userAddress("10.0.0.1").repoPath("libs/a.jar").size(3).requestedSize(2).transferredSize(1);
    }

    @Test
    void printsNineteenFieldsWithExplicitTraceIdAndSetters() {
        MDC.put("uber-trace-id", "from-mdc");
        // The explicit trace id must win over the MDC value put in just above.
        TrafficEntry entry = download().traceId("explicit").redirectTarget(TrafficTarget.S3).build();
        // Repo key, username and origin package type are set after build(), not through the
        // builder.
        entry.setRepoKey("libs");
        entry.setUsername("admin");
        entry.setOriginPackageType("maven");

        // The limit -1 keeps trailing empty fields, so the count stays 19.
        String[] fields = entry.toString().split("\\|", -1);

        assertEquals(19, fields.length);
        // Field 0 must be exactly 14 characters; its content is not checked.
        assertEquals(14, fields[0].length());
        // Between the repo key and the username sits a field that prints as "null", because
        // neither the builder nor a setter fills it here.
        assertEquals("explicit|DOWNLOAD|XRAY|S3|10.0.0.1|libs/a.jar|3|2|1|libs|null|admin",
                String.join("|", Arrays.copyOfRange(fields, 1, 13)));
        // The origin package type is the last field; fields 13 to 17 are not checked.
        assertEquals("maven", fields[18]);
    }

    @Test
    void fallsBackToMdcTraceIdAndPrintsMissingRedirectTargetEmpty() {
        MDC.put("uber-trace-id", "from-mdc");
        // With no trace id and no redirect target set, the trace id comes from MDC and the target
        // prints as an empty field.
        String[] fields = download().build().toString().split("\\|", -1);

        assertEquals("from-mdc", fields[1]);
        assertEquals("", fields[4]);
    }

    @Test
    void mapsRedirectTypesToTargets() {
        // A bare null would clash with the enum's own valueOf(String), so the cast selects the
        // RedirectType overload; a null redirect maps to DIRECT.
        assertEquals(TrafficTarget.DIRECT, TrafficTarget.valueOf((RedirectType) null));
        assertEquals(TrafficTarget.CF, TrafficTarget.valueOf(RedirectType.CLOUD_FRONT));
        assertEquals(TrafficTarget.PDN, TrafficTarget.valueOf(RedirectType.PDN));
    }

    @Test
    void displayNamesAreLowercaseWithControlledCacheShortened() {
        // Display names are the lowercase constant names, except CONTROLLED_CACHE, which shortens
        // to "cc".
        assertEquals("cf", TrafficTarget.CF.displayName());
        assertEquals("s3", TrafficTarget.S3.displayName());
        assertEquals("cc", TrafficTarget.CONTROLLED_CACHE.displayName());
    }
}
