// Stand-in for the Facebook SDK's AccessToken: the signed-in token and its granted permissions.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds only the token string and permissions; the real token also carries user, app and expiry
 * data.
 */
public class AccessToken {
	private static volatile AccessToken current;

	private final String token;
	private final Set<String> permissions;

	public AccessToken(String token, Collection<String> permissions) {
		this.token = token;
		this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}

	public String getToken() {
		return token;
	}

	public Set<String> getPermissions() {
		return permissions;
	}
}
