// Stand-in for Google sign-in (Google Identity Services: not served by any registry here, and a
// service no test machine has). There is no Google account: it "signs in" the account whose email
// the user typed and yields the idToken "stub-google:<email>", which the stand-in server
// (stubs/server) accepts for api/auth/oauth/google. Nothing reaches Google.
package com.melrarix.app.feature.auth

object GoogleSignInService {
    /** The idToken for the chosen account, or null when no account was chosen (blank email). */
    fun requestIdToken(accountEmail: String): String? =
        accountEmail.trim().lowercase().takeIf { it.isNotBlank() }?.let { "stub-google:$it" }
}
