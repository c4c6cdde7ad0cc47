/*
 * Remote repository configuration with one immutable flag: whether it is smart.
 */
package org.talleto.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RemoteRepoConfig {

    private final boolean smart;
}
