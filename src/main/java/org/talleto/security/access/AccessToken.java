/*
 * Immutable access token made of a subject and a list of scope strings.
 */
package org.talleto.security.access;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class AccessToken {

    private final String subject;
    private final List<String> scope;
}
