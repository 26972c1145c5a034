// Stand-in for the Facebook SDK's LoginResult: the given code reads nothing from it (the token is AccessToken's current one).
package com.facebook.login;

/**
 * Empty, unlike the SDK's, which carries the new access token and granted permissions.
 */
public class LoginResult {
}
