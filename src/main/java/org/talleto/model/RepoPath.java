/*
 * Gives a repository path's key; its single method lets lambdas implement it.
 */
package org.talleto.model;

public interface RepoPath {

    String getRepoKey();
}
