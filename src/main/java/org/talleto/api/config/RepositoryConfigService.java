package org.talleto.api.config;

import org.talleto.model.RemoteRepoConfig;

/**
 * Served by the calling application through its context.
 */
public interface RepositoryConfigService {

    /**
     * Null when no remote repository has this key.
     */
    RemoteRepoConfig getRemoteRepoConfigByKey(String repoKey);
}
