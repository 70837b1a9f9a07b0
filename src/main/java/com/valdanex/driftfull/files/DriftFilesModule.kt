package com.valdanex.driftfull.files

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Native glue for the Drift file provider (Android). `setAccount` checks
 * the login with a WebDAV request and stores the account only when that
 * succeeds; otherwise it reports a short error message.
 */
class DriftFilesModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("DriftFiles")

    // Validate the login for real with a WebDAV request. Empty string on
    // success, otherwise a short reason.
    AsyncFunction("setAccount") { url: String, user: String, password: String ->
      val context = appContext.reactContext ?: return@AsyncFunction "no app context"
      val account = DriftAccount(url.trimEnd('/'), user, password)
      val error = try {
        val probe = WebDav(account)
        probe.list("")
        null
      } catch (error: WebDav.DavException) {
        // 401/403 = the server refused the login
        if (error.status == 401 || error.status == 403) {
          "the server refused the login for files (WebDAV)"
        } else {
          "files not reachable: ${error.message}"
        }
      } catch (error: Exception) {
        "files not reachable: ${error.message}"
      }
      // Saving happens only after a successful probe, and roots are announced after the save so
      // the provider reads the new account.
      if (error == null) {
        DriftAccount.save(context, account)
        DriftDocumentsProvider.notifyRoots(context)
      }
      error ?: ""
    }

    AsyncFunction("clear") {
      appContext.reactContext?.let { context ->
        DriftAccount.clear(context)
        // Drop the provider cache of the old account.
        java.io.File(context.cacheDir, "drift-documents")
          .deleteRecursively()
        // Notified last, after the account and cache are gone. Without a context, clear does
        // nothing.
        DriftDocumentsProvider.notifyRoots(context)
      }
    }

    // Tells the document provider that the folder list changed.
    Function("signal") {
      appContext.reactContext?.let { context ->
        DriftDocumentsProvider.notifyFolders(context)
      }
    }

    AsyncFunction("pushToken") {
      // No push registration here; always resolves to an empty string.
      ""
    }
  }
}
