/*
 * Tests TrafficUtils, covering inclusive date comparison and how getTrafficActor and
 * getTrafficActorFromRequest choose a TrafficActor. The inputs are a user agent, a username or an
 * identifier, an access-token authentication and a request. Helpers build tokens from a subject
 * and scopes, and requests that answer only the replication download parameter. Both feature flags
 * are system properties and the context is a static holder, so all three are reset after each
 * test. The request test turns the flags on one at a time to show that each override needs its own
 * flag.
 */
package org.talleto.traffic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.context.AppContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoPath;
import org.talleto.request.Request;
import org.talleto.security.access.AccessToken;
import org.talleto.security.access.AccessTokenAuthentication;
import org.talleto.traffic.TrafficEntry.TrafficActor;

class TrafficUtilsTest {

    /**
     * The replication and smart-remote flags are read from these properties and are on only when
     * set to "true".
     */
    private static final String REPLICATION_FLAG = "talleto.trafficReplicationAddActorEnabled";
    private static final String SMART_FLAG = "talleto.trafficSmartRemoteAddActorEnabled";

    @AfterEach
    void clearFlags() {
        System.clearProperty(REPLICATION_FLAG);
        System.clearProperty(SMART_FLAG);
        // Binding null clears the static context, so later tests cannot see this test's repository
        // service.
        ContextHelper.bind(null);
    }

    /**
     * When the subject parses as "<serviceType>@<id>", its service type and id decide the actor
     * ahead of the user agent.
     */
    private static AccessTokenAuthentication token(String subject, String... scopes) {
        return new AccessTokenAuthentication(new AccessToken(subject, List.of(scopes)));
    }

    /**
     * Only the replication download parameter is answered; any other name gives null, as Request
     * documents for an absent parameter.
     */
    private static Request request(String replicationParameter, String repoKey) {
        return new Request() {
            @Override
            public String getParameter(String name) {
                return "artifactory.replicationDownloadRequest".equals(name) ? replicationParameter : null;
            }

            @Override
            public RepoPath getRepoPath() {
                return () -> repoKey;
            }
        };
    }

    @Test
    void comparesDatesInclusively() {
        // These are 1000 and 2000 ms after the epoch. Both comparisons count equal dates as true,
        // as the last two assertions show.
        Date earlier = new Date(1000);
        Date later = new Date(2000);
        assertTrue(TrafficUtils.dateEqualsBefore(earlier, later));
        assertFalse(TrafficUtils.dateEqualsBefore(later, earlier));
        assertTrue(TrafficUtils.dateEqualsAfter(later, earlier));
        assertFalse(TrafficUtils.dateEqualsAfter(earlier, later));
        assertTrue(TrafficUtils.dateEqualsBefore(earlier, new Date(1000)));
        assertTrue(TrafficUtils.dateEqualsAfter(earlier, new Date(1000)));
    }

    @Test
    void tokenServiceTypeWinsOverUserAgent() {
        // The "jfpip" service type gives PIPELINES, even though the user agent names xray.
        assertEquals(TrafficActor.PIPELINES, TrafficUtils.getTrafficActor("xray-agent/3", "admin", token("jfpip@1")));
        // With no token, an ordinary username and user agent fall through to the default, USER.
        assertEquals(TrafficActor.USER, TrafficUtils.getTrafficActor("curl/8", "admin", null));
    }

    @Test
    void jfxrSubjectsSelectFinerXrayActors() {
        // For "jfxr" subjects the id after '@' refines the actor: cve_applicability and
        // extra_analysis give XRAY_REPETITIVE, actionable_analysis gives XRAY_CREDIT, and any
        // other id gives plain XRAY.
        assertEquals(TrafficActor.XRAY_REPETITIVE, TrafficUtils.getTrafficActor("curl", "u", token("jfxr@cve_applicability_1")));
        assertEquals(TrafficActor.XRAY_REPETITIVE, TrafficUtils.getTrafficActor("curl", "u", token("jfxr@extra_analysis_1")));
        assertEquals(TrafficActor.XRAY_CREDIT, TrafficUtils.getTrafficActor("curl", "u", token("jfxr@actionable_analysis_1")));
        assertEquals(TrafficActor.XRAY, TrafficUtils.getTrafficActor("curl", "u", token("jfxr@node-1")));
    }

    @Test
    void coldScopeAndUnparsableSubjectFallBackToUserAgentRules() {
        // Either form of the cold scope makes the token's service type count for nothing. The
        // archive user agent then gives ARCHIVE, and curl gives USER instead of PIPELINES.
        assertEquals(TrafficActor.ARCHIVE, TrafficUtils.getTrafficActor("artifactory-archive", "admin",
                token("jfpip@1", "applied-permissions/artifactory-cold")));
        assertEquals(TrafficActor.USER, TrafficUtils.getTrafficActor("curl", "admin", token("jfpip@1", "artifactory-cold")));
        // A subject with no '@' cannot be parsed, so the user agent decides; the capitalized
        // "Xray-Agent/3" still gives XRAY.
        assertEquals(TrafficActor.XRAY, TrafficUtils.getTrafficActor("Xray-Agent/3", "admin", token("no-service-id")));
    }

    @Test
    void usernameAndUserAgentRules() {
        // By username, "xray" gives XRAY and a "token:federated_repo_token_" name gives
        // FEDERATION. The archive and jfconnect user agents give ARCHIVE or JFCONNECT with
        // "_system_", and jfconnect with any other username gives USER.
        assertEquals(TrafficActor.ARCHIVE, TrafficUtils.getTrafficActor("artifactory-archive", "_system_", null));
        assertEquals(TrafficActor.XRAY, TrafficUtils.getTrafficActor("curl", "xray", null));
        assertEquals(TrafficActor.FEDERATION, TrafficUtils.getTrafficActor("curl", "token:federated_repo_token_a", null));
        assertEquals(TrafficActor.JFCONNECT, TrafficUtils.getTrafficActor("jfconnect/1", "_system_", null));
        assertEquals(TrafficActor.USER, TrafficUtils.getTrafficActor("jfconnect/1", "admin", null));
    }

    @Test
    void requestOverridesNeedTheirFlags() {
        // The bound service reports a smart configuration only for the key "smart", and null for
        // any other key.
        ContextHelper.bind(new AppContext() {
            @Override
            public <T> T beanForType(Class<T> type) {
                return type.cast((RepositoryConfigService) key -> "smart".equals(key) ? new RemoteRepoConfig(true) : null);
            }
        });
        AccessTokenAuthentication pipelines = token("jfpip@1");
        // With both flags off, the replication parameter is ignored and the token's PIPELINES
        // stands.
        assertEquals(TrafficActor.PIPELINES, TrafficUtils.getTrafficActorFromRequest("curl", "u", pipelines, request("true", "smart")));

        System.setProperty(REPLICATION_FLAG, "true");
        // Once the replication flag is on, the parameter "true" overrides the token and gives
        // REPLICATION; a null parameter leaves PIPELINES.
        assertEquals(TrafficActor.REPLICATION, TrafficUtils.getTrafficActorFromRequest("curl", "u", pipelines, request("true", "smart")));
        assertEquals(TrafficActor.PIPELINES, TrafficUtils.getTrafficActorFromRequest("curl", "u", pipelines, request(null, "smart")));

        System.setProperty(SMART_FLAG, "true");
        // With the smart flag on, a smart repository gives SMART_REMOTE over the token. For an
        // unknown key the service returns null, so the token still decides.
        assertEquals(TrafficActor.SMART_REMOTE, TrafficUtils.getTrafficActorFromRequest("curl", "u", pipelines, request(null, "smart")));
        assertEquals(TrafficActor.PIPELINES, TrafficUtils.getTrafficActorFromRequest("curl", "u", pipelines, request(null, "unknown")));
    }

    @Test
    void identifierRules() {
        // In the identifier overload, a blank identifier gives USER even with a pipelines token.
        // With "xray" and true, the token's finer XRAY_CREDIT replaces plain XRAY; with no token,
        // "xray" gives XRAY.
        assertEquals(TrafficActor.USER, TrafficUtils.getTrafficActor(" ", true, token("jfpip@1")));
        assertEquals(TrafficActor.XRAY_CREDIT, TrafficUtils.getTrafficActor("xray", true, token("jfxr@actionable_analysis_2")));
        assertEquals(TrafficActor.XRAY, TrafficUtils.getTrafficActor("xray", true, null));
        // An observability identifier gives OBSERVABILITY, while an unrecognized one such as
        // "curl/8" gives USER.
        assertEquals(TrafficActor.OBSERVABILITY, TrafficUtils.getTrafficActor("Observability-agent", false, null));
        assertEquals(TrafficActor.USER, TrafficUtils.getTrafficActor("curl/8", false, null));
    }
}
