/*
 * Classifies the origin of traffic into a TrafficActor from the caller's authentication, user
 * agent, username and, in the request-based variant, request parameters and repository
 * configuration. getServiceType reduces an access token's subject and scopes to a service-type
 * string. ACTORS_MAP translates known service types directly, and the private user-agent and
 * username heuristics decide only when that lookup misses. The only shared state is ACTORS_MAP,
 * filled once during class initialisation and only read afterwards.
 */
package org.talleto.traffic;

import static org.talleto.traffic.TrafficEntry.TrafficActor.ARCHIVE;
import static org.talleto.traffic.TrafficEntry.TrafficActor.FEDERATION;
import static org.talleto.traffic.TrafficEntry.TrafficActor.JFCONNECT;
import static org.talleto.traffic.TrafficEntry.TrafficActor.JFLINK;
import static org.talleto.traffic.TrafficEntry.TrafficActor.PIPELINES;
import static org.talleto.traffic.TrafficEntry.TrafficActor.REPLICATOR;
import static org.talleto.traffic.TrafficEntry.TrafficActor.USER;
import static org.talleto.traffic.TrafficEntry.TrafficActor.XRAY;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.request.Request;
import org.talleto.security.access.AccessTokenAuthentication;
import org.talleto.traffic.TrafficEntry.TrafficActor;
import org.jfrog.access.common.ServiceId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;

public abstract class TrafficUtils {

    private TrafficUtils() {
    }

    /**
     * True when toCompare is on or before to, i.e. compareTo is at most 0. A null argument throws.
     */
    public static boolean dateEqualsBefore(Date toCompare, Date to) {
        return toCompare.compareTo(to) < 1;
    }

    /**
     * True when toCompare is on or after to, since compareTo above -1 means 0 or more. A null
     * argument throws.
     */
    public static boolean dateEqualsAfter(Date toCompare, Date to) {
        return toCompare.compareTo(to) > -1;
    }

    /**
     * The map lookup on the token's service type wins. The heuristic fallback is evaluated eagerly
     * as the getOrDefault argument on every call, but used only on a miss. For example, a token
     * whose service type is "jfpip" gives PIPELINES whatever the user agent says, while a
     * non-token authentication finds no service type and leaves the decision to the user agent and
     * username.
     */
    public static TrafficActor getTrafficActor(String userAgent, String username, Authentication authentication) {
        final String serviceType = getServiceType(authentication);
        final TrafficActor trafficActor = ACTORS_MAP.getOrDefault(serviceType, getTrafficActor(userAgent, username, serviceType));
        log.trace("Traffic actor is {}", trafficActor);
        return trafficActor;
    }

    /**
     * Replication is checked before smart remote, so a request matching both is classified
     * REPLICATION. Both keys are in ACTORS_MAP, so those branches return the mapped actor, and the
     * actor computed below is returned only when neither applies. The request is read only when
     * the matching configuration flag is on.
     */
    public static TrafficActor getTrafficActorFromRequest(String userAgent, String username,
            Authentication authentication, Request artifactoryRequest) {
        final String serviceType = getServiceType(authentication);
        final TrafficActor trafficActor = ACTORS_MAP.getOrDefault(serviceType, getTrafficActor(userAgent, username, serviceType));
        if (isReplicationActor(artifactoryRequest)) {
            log.trace("Replication request, traffic actor is {}", REPLICATION);
            return ACTORS_MAP.getOrDefault(REPLICATION, getTrafficActor(userAgent, username, REPLICATION));
        }
        if (isSmartRemoteActor(artifactoryRequest)) {
            log.trace("Repository is a smart remote, traffic actor is {}", SMART_REMOTE);
            return ACTORS_MAP.getOrDefault(SMART_REMOTE, getTrafficActor(userAgent, username, SMART_REMOTE));
        }
        log.trace("Traffic actor is {}", trafficActor);
        return trafficActor;
    }

    /**
     * Requires the configuration flag and a request parameter that parses as true,
     * case-insensitively; a missing parameter parses as false.
     */
    private static boolean isReplicationActor(Request request) {
        return ConstantValues.trafficReplicationAddActorEnabled.getBoolean()
                && Boolean.parseBoolean(request.getParameter("artifactory.replicationDownloadRequest"));
    }

    /**
     * Resolves the request path's repository key through the RepositoryConfigService bean; a key
     * with no remote configuration yields null and thus false.
     */
    private static boolean isSmartRemoteActor(Request request) {
        if (ConstantValues.trafficSmartRemoteAddActorEnabled.getBoolean()) {
            final String repoKey = request.getRepoPath().getRepoKey();
            final RemoteRepoConfig remoteRepoConfig = ContextHelper.get()
                    .beanForType(RepositoryConfigService.class)
                    .getRemoteRepoConfigByKey(repoKey);
            return remoteRepoConfig != null && remoteRepoConfig.isSmart();
        }
        return false;
    }

    /**
     * Blank identifiers give USER even when xrayAuthenticationUser is set. With the flag, the
     * token's service type is mapped with XRAY as the default; without it, the identifier is
     * lowercased and matched by prefix, so "Observability-agent" gives OBSERVABILITY and an
     * unmatched identifier gives USER.
     */
    public static TrafficActor getTrafficActor(String identifier, boolean xrayAuthenticationUser,
            Authentication authentication) {
        if (StringUtils.isNotBlank(identifier)) {
            if (xrayAuthenticationUser) {

                final String serviceType = getServiceType(authentication);

                return ACTORS_MAP.getOrDefault(serviceType, XRAY);
            } else {
                if (StringUtils.startsWith(identifier.toLowerCase(), "jfrog-replicator/")) {
                    return TrafficActor.REPLICATOR;
                } else if (StringUtils.startsWith(identifier.toLowerCase(), "observability")) {
                    return TrafficActor.OBSERVABILITY;
                } else if (StringUtils.startsWith(identifier.toLowerCase(), "ba-billing-logshipping")) {
                    return TrafficActor.BA_BILLING_LOGSHIPPING;
                }
            }
        }
        return TrafficActor.USER;
    }

    /**
     * Only AccessTokenAuthentication can yield a value; any other authentication, or null, returns
     * the initial empty result. A subject that fails to parse is logged at trace and swallowed,
     * and a "jfxr" service type is refined by handleXraySubject into an actor name that ACTORS_MAP
     * also holds.
     */
    private static String getServiceType(Authentication authentication) {
        String result = "";
        if (authentication instanceof AccessTokenAuthentication) {
            AccessTokenAuthentication auth = (AccessTokenAuthentication) authentication;
            String subject = auth.getAccessToken().getSubject();
            if (StringUtils.isNotBlank(subject)) {
                try {
                    ServiceId serviceId = ServiceId.fromFormattedName(subject);
                    String serviceType = serviceId.getServiceType();
                    if ("jfxr".equals(serviceType)) {
                        serviceType = handleXraySubject(subject);
                    }
                    result = serviceType;
                    log.trace("Service type is {}", result);
                } catch (Exception e) {
                    log.trace("Error getting service id from subject {}", subject, e);
                }
            }

            // Runs whatever the subject outcome was and overrides it: any scope containing the
            // cold substring returns the archive service type that isActorArchive compares
            // against.
            List<String> scopes = auth.getAccessToken().getScope();

            if (scopes.stream().anyMatch(scope -> scope.contains("artifactory-cold"))) {
                return "artifactory-archive";
            }

        } else {
            if (authentication == null) {
                log.trace("Authentication is null");
            } else {
                log.trace("Authentication class {}", authentication.getClass().getName());
            }
        }

        return result;
    }

    /**
     * Picks the first constant, in declaration order, whose subject is a prefix of the token
     * subject. For example, a subject starting "jfxr@extra_analysis_" yields "XRAY_REPETITIVE",
     * which ACTORS_MAP turns into TrafficActor.XRAY_REPETITIVE. With no match, "jfxr" is kept, and
     * ACTORS_MAP maps it to XRAY.
     */
    private static String handleXraySubject(String subject) {
        return Arrays.stream(XraySpecialSubjects.values())
                .filter(val -> subject.startsWith(val.getSubject()))
                .map(XraySpecialSubjects::getActor)
                .findFirst()
                .orElse("jfxr");
    }

    /**
     * Checks run in a fixed order and the first hit wins: archive, then the exact username "xray",
     * then the federated-token username prefix, then user-agent substrings. These use contains
     * rather than startsWith, and every agent rule after the replicator one also needs username
     * "_system_". So agent "my-jflink-client" gives JFLINK for "_system_" but USER for anyone
     * else, and a null agent counts as empty.
     */
    private static TrafficActor getTrafficActor(String userAgent, String username, String serviceType) {
        log.trace("Get traffic actor using useragent: {} username: {}", userAgent, username);
        if (isActorArchive(userAgent, username, serviceType)) {
            return ARCHIVE;
        }

        if ("xray".equals(username)) {
            return XRAY;
        }

        if (StringUtils.isNoneBlank(username) && username.startsWith("token:federated_repo_token_")) {
            return FEDERATION;
        }

        String lowercased = userAgent == null ? "" : userAgent.toLowerCase();
        if (lowercased.contains("xray")) {
            return XRAY;
        } else if (lowercased.contains("jfrog-replicator/")) {
            return TrafficActor.REPLICATOR;
        } else if (lowercased.contains("observability") && "_system_".equals(username)) {
            return TrafficActor.OBSERVABILITY;
        } else if (lowercased.contains("jfconnect") && "_system_".equals(username)) {
            return JFCONNECT;
        } else if (lowercased.contains("jflink") && "_system_".equals(username)) {
            return JFLINK;
        } else if (lowercased.contains("ba-billing-logshipping") && "_system_".equals(username)) {
            return TrafficActor.BA_BILLING_LOGSHIPPING;
        }

        return USER;
    }

    /**
     * Because && binds tighter than ||, the second condition is a non-blank username equal to
     * "_system_", or a service type equal to the archive string. The user agent must also equal
     * that archive string exactly, case-sensitively.
     */
    private static boolean isActorArchive(String userAgent, String username, String serviceType) {
        boolean isUserSystemOrColdEnv = StringUtils.isNoneBlank(username) && username.equals("_system_") || serviceType.equals("artifactory-archive");
        return !StringUtils.isEmpty(userAgent) && userAgent.equals("artifactory-archive") && isUserSystemOrColdEnv;
    }

    /**
     * These keys equal TrafficActor constant names, which lets the actor names from
     * XraySpecialSubjects and the REPLICATION and SMART_REMOTE lookups resolve through ACTORS_MAP.
     */
    private static final String XRAY_REPETITIVE = "XRAY_REPETITIVE";
    private static final String BA_BILLING_LOGSHIPPING = "BA_BILLING_LOGSHIPPING";
    private static final String XRAY_CREDIT = "XRAY_CREDIT";
    private static final String REPLICATION = "REPLICATION";
    private static final String SMART_REMOTE = "SMART_REMOTE";
    private static final Map<String, TrafficActor> ACTORS_MAP = new HashMap<>();
    private static final Logger log = LoggerFactory.getLogger(TrafficUtils.class);


    static {
        ACTORS_MAP.put("jfxr", XRAY);
        ACTORS_MAP.put("jfxidx", XRAY);
        ACTORS_MAP.put("jfxpst", XRAY);
        ACTORS_MAP.put("jfxana", XRAY);

        ACTORS_MAP.put("jfpip", PIPELINES);

        ACTORS_MAP.put("jfxfer", REPLICATOR);

        ACTORS_MAP.put("jfcon", JFCONNECT);

        ACTORS_MAP.put("jflnk", JFLINK);

        ACTORS_MAP.put("jfob", TrafficActor.OBSERVABILITY);

        ACTORS_MAP.put(XRAY_REPETITIVE, TrafficActor.XRAY_REPETITIVE);
        ACTORS_MAP.put(XRAY_CREDIT, TrafficActor.XRAY_CREDIT);

        ACTORS_MAP.put(BA_BILLING_LOGSHIPPING, TrafficActor.BA_BILLING_LOGSHIPPING);
        ACTORS_MAP.put(REPLICATION, TrafficActor.REPLICATION);
        ACTORS_MAP.put(SMART_REMOTE, TrafficActor.SMART_REMOTE);
    }
}
