package org.talleto.security.access;

import lombok.Getter;

import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * An authentication made from an access token; its principal is the token's subject.
 */
@Getter
public class AccessTokenAuthentication extends AbstractAuthenticationToken {

    private final AccessToken accessToken;

    public AccessTokenAuthentication(AccessToken accessToken) {
        super(null);
        this.accessToken = accessToken;
    }

    @Override
    public Object getCredentials() {
        return accessToken;
    }

    @Override
    public Object getPrincipal() {
        return accessToken.getSubject();
    }
}
