/*
 * Keeps one WebDAV login in a private SharedPreferences file: save writes all three fields, load
 * rebuilds the account from them, and clear empties the file.
 */
package com.valdanex.driftfull.files

import android.content.Context

/** The signed-in WebDAV account, kept in the app's private preferences. */
data class DriftAccount(val server: String, val user: String, val password: String) {
    companion object {
        private const val PREFS = "drift-account"

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** The saved account, or null before sign-in or after clear(). */
        fun load(context: Context): DriftAccount? {
            val p = prefs(context)
            // Only the server key decides whether an account exists; user and password fall back
            // to empty strings, so the !! never fails here.
            val server = p.getString("server", null) ?: return null
            return DriftAccount(server, p.getString("user", "")!!, p.getString("password", "")!!)
        }

        fun save(context: Context, account: DriftAccount) {
            // commit writes at once rather than in the background, so a load right after sees the
            // new values.
            prefs(context).edit()
                .putString("server", account.server)
                .putString("user", account.user)
                .putString("password", account.password)
                .commit()
        }

        fun clear(context: Context) {
            prefs(context).edit().clear().commit()
        }
    }
}
