// Stand-in for the Facebook SDK's login result; the new token is made current before it is handed on.
package com.facebook.login;

/**
 * Has no getters here, unlike the Facebook SDK's LoginResult, which gives the new token and
 * permissions.
 */
public class LoginResult {
}
