// Stand-in for Firebase Auth's AuthResult (the sign-in service is not here).
package com.google.firebase.auth;

/**
 * Empty here; the library's AuthResult gives getUser().
 */
public interface AuthResult {
}
