/*
 * Runnable walkthrough. It binds an application context that serves the repository configuration,
 * then builds and prints a traffic entry. Next it works out traffic actors from a token, a user
 * agent and a request. Last, it logs one successful and one failed outbound request. The context
 * is bound first, because the request-based actor lookup checks the repository's configuration.
 */
package org.talleto.traffic;

import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.context.AppContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoPath;
import org.talleto.request.Request;
import org.talleto.security.access.AccessToken;
import org.talleto.security.access.AccessTokenAuthentication;
import org.talleto.traffic.TrafficEntry.TrafficAction;
import org.talleto.traffic.TrafficEntry.TrafficActor;
import org.talleto.traffic.TrafficEntry.TrafficTarget;
import org.jfrog.storage.binstore.ifc.RedirectType;

/**
 * The short example the README runs: it does the calling application's part (binds a context that
 * serves the repository configuration, hands in a request and an authentication), then uses the
 * library. The flags are given on the command line as -Dtalleto.&lt;flag&gt;=true.
 */
public class TrafficExample {

    public static void main(String[] args) {
        // Only the key "smart-remote" gives a configuration, and that one is smart; every other
        // key gives null, the documented answer for an unknown repository.
        RepositoryConfigService repositories = repoKey -> "smart-remote".equals(repoKey) ? new RemoteRepoConfig(true) : null;
        // The context casts its one service to whatever type is asked for, so asking for any type
        // other than RepositoryConfigService throws ClassCastException.
        ContextHelper.bind(new AppContext() {
            @Override
            public <T> T beanForType(Class<T> type) {
                return type.cast(repositories);
            }
        });

        TrafficEntry entry = TrafficEntry.builder()
                .traceId("trace-1")
                .action(TrafficAction.DOWNLOAD)
                .actor(TrafficActor.USER)
                .redirectTarget(TrafficTarget.valueOf(RedirectType.CLOUD_FRONT))
                .userAddress("127.0.0.1")
                .repoPath("libs-release/org/app/1.0/app-1.0.jar")
                .size(2048)
                .requestedSize(2048)
                .transferredSize(2048)
                .build();
        // Repo key and username are set after build(), not through the builder.
        entry.setRepoKey("libs-release");
        entry.setUsername("admin");
        // The string concatenation calls the entry's toString, which gives the pipe-separated
        // traffic line.
        System.out.println("Traffic line: " + entry);
        System.out.println("Redirect target: " + TrafficTarget.valueOf(RedirectType.CLOUD_FRONT).displayName());

        // A token's service type outranks the curl user agent; the tests expect a "jfxr" subject
        // whose id starts with cve_applicability to give XRAY_REPETITIVE.
        AccessTokenAuthentication token = new AccessTokenAuthentication(
                new AccessToken("jfxr@cve_applicability_42", List.of("applied-permissions/user")));
        System.out.println("Actor of a token subject: " + TrafficUtils.getTrafficActor("curl/8.0", "admin", token));
        System.out.println("Actor of a user agent: " + TrafficUtils.getTrafficActor("observability-agent/1.0", "_system_", null));
        // getParameter always returns null, so the replication override can never apply; only the
        // smart-repository check can change the actor.
        Request request = new Request() {
            @Override
            public String getParameter(String name) {
                return null;
            }

            @Override
            public RepoPath getRepoPath() {
                return () -> "smart-remote";
            }
        };
        // The tests expect SMART_REMOTE here when trafficSmartRemoteAddActorEnabled is on; with it
        // off and no token, the curl user agent with username admin gives USER.
        System.out.println("Actor of a request on a smart remote repository: "
                + TrafficUtils.getTrafficActorFromRequest("curl/8.0", "admin", null, request));

        // With the additional-log-fields flag on, this line also ends with a map of auth = true
        // and host = repo.example.org.
        OutboundRequestLogger.log("remote-repo", "admin", "GET", "https://repo.example.org/a.jar", 200, 0, 2048, 35, true);
        // The start is 10 ms back, and a connect timeout is logged as status 408 with zero sizes.
        OutboundRequestLogger.logFailingRequestWithoutResponse("remote-repo", "admin",
                new HttpGet("https://repo.example.org/b.jar"), System.currentTimeMillis() - 10, true,
                new ConnectTimeoutException("connect timed out"));
    }
}
