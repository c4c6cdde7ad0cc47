package org.talleto.request;

import org.talleto.model.RepoPath;

/**
 * An incoming request, handed in by the calling application.
 */
public interface Request {

    /**
     * Null when the request has no such parameter.
     */
    String getParameter(String name);

    RepoPath getRepoPath();
}
