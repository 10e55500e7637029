/* Stand-in for the Facebook SDK (no Facebook app or Graph server is here); README.md lists it. */
package com.facebook;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** A login's token and the permissions granted with it; the current one is set by a successful login. */
public class AccessToken {
    private static AccessToken current;
    private final String token;
    private final Set<String> permissions;

    public AccessToken(String token, Collection<String> permissions) {
        this.token = token;
        this.permissions = new HashSet<String>(permissions);
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
