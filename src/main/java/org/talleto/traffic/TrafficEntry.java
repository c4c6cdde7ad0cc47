package org.talleto.traffic;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.jfrog.storage.binstore.ifc.RedirectType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.MDC;

/**
 * One traffic log record, printed by toString as a pipe-delimited line of 19 fields.
 */
@Builder
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class TrafficEntry {
    private static final DateTimeFormatter ENTRY_DATE_FORMATTER = DateTimeFormat.forPattern("yyyyMMddHHmmss");
    private String traceId;
    private TrafficAction action;
    private TrafficActor actor;
    private TrafficTarget redirectTarget;
    private String userAddress;
    private String repoPath;
    private long size;
    private long requestedSize;
    private long transferredSize;
    @Setter
    private String repoKey;
    @Setter
    private String projectKey;
    @Setter
    private String username;
    @Setter
    private String repoType;
    @Setter
    private String packageType;
    @Setter
    private String originRepoKey;
    @Setter
    private String originProjectKey;
    @Setter
    private String originRepoType;
    @Setter
    private String originPackageType;

    /**
     * Prints the time of the call rather than the time the entry was built, so two toString calls
     * can differ.
     */
    private String getFormattedDate() {
        return ENTRY_DATE_FORMATTER.print(System.currentTimeMillis());
    }

    /**
     * An explicit traceId wins. Otherwise this falls back to the current thread's MDC value, which
     * may be null.
     */
    private String getTraceId() {
        if (traceId != null) {
            return traceId;
        }
        return MDC.get("uber-trace-id");
    }

    @Override
    public String toString() {
        // action and actor must be set, or name() throws. A missing redirect target prints as
        // empty, but other null fields come out as the text "null" through String.join.
        return String.join("|", getFormattedDate(), getTraceId(), getAction().name(), getActor().name(),
                getRedirectTarget() == null ? "" : getRedirectTarget().name(),
                getUserAddress(), getRepoPath(), String.valueOf(getSize()),
                String.valueOf(getRequestedSize()), String.valueOf(getTransferredSize()),
                getRepoKey(), getProjectKey(), getUsername(), getRepoType(), getPackageType(),
                getOriginRepoKey(), getOriginProjectKey(), getOriginRepoType(), getOriginPackageType());
    }

    public enum TrafficAction {
        DOWNLOAD, UPLOAD, REDIRECT
    }

    public enum TrafficActor {
        /**
         * requests made by users/clients
         */
        USER,
        /**
         * requests made in the context of an Xray workflow, except scan-on-build e.g. index, graph walk
         */
        XRAY,
        /**
         * requests made by internal repository replication, federation requests are tagged as {@link TrafficActor#FEDERATION}
         */
        REPLICATOR,
        PIPELINES,
        /**
         * requests made by repository federation, repository replication requests are tagged as {@link TrafficActor#REPLICATOR}
         */
        FEDERATION,
        /**
         * Any internal Artifactory operation, e.g. xray metadata download event job
         */
        ARTIFACTORY,
        OBSERVABILITY,
        /**
         * requests for release-bundle flow
         */
        DISTRIBUTION,
        JFCONNECT,
        JFLINK,
        /**
         * requests made by Xray scan-on-build
         */
        XRAY_REPETITIVE,
        /**
         * requests made by billing log shipping cron job
         */
        BA_BILLING_LOGSHIPPING,
        /**
         * Requests made by Xray cron jobs related to billing, since these are repetitive, they are tagged differently
         */
        XRAY_CREDIT,
        /**
         * requests made by archive cron job
         */
        ARCHIVE,
        REPLICATION,
        SMART_REMOTE
    }

    public enum TrafficTarget {
        DIRECT, S3, CF, GCS, ABS, PDN, CONTROLLED_CACHE;

        /**
         * An overload beside the built-in valueOf(String). A null redirect type means the content
         * was served directly.
         */
        public static TrafficTarget valueOf(RedirectType redirectType) {
            if (redirectType == null) {
                return DIRECT;
            }
            TrafficTarget target;
            switch (redirectType) {
                case S3:
                    target = S3;
                    break;
                case CLOUD_FRONT:
                    target = CF;
                    break;
                case GCS:
                    target = GCS;
                    break;
                case ABS:
                    target = ABS;
                    break;
                case PDN:
                    target = PDN;
                    break;
                // Any redirect type not listed, including ones added later, also maps to DIRECT.
                // CONTROLLED_CACHE is never produced here.
                default:
                    target = DIRECT;
            }
            return target;
        }

        /**
         * This gives the lowercase enum name, so CF becomes "cf" and S3 becomes "s3", except
         * CONTROLLED_CACHE, which is shortened to "cc".
         */
        public String displayName() {
            if (this == CONTROLLED_CACHE) {
                return "cc";
            }

            return name().toLowerCase();
        }
    }
}
