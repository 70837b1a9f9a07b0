// The example: plays the app's JavaScript and the system picker around the native part, with
// Robolectric as the Android host and the app's manifest. Kept out of the tests; run it with
//   mvn -q test -Pexample -Durl=http://127.0.0.1:8080 -Duser=USER -Dpassword=PASSWORD
package com.valdanex.driftfull.example

import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import com.valdanex.driftfull.files.DriftDocumentsProvider
import com.valdanex.driftfull.files.DriftFilesModule
import expo.modules.kotlin.modules.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DriftExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // The app's JavaScript: DriftFiles.setAccount(url, user, password).
        val files = DriftFilesModule().apply { appContext = AppContext(context) }.definition()
        val url = System.getProperty("url")
        val result = files.call("setAccount", url, System.getProperty("user"), System.getProperty("password"))
        println("DriftFiles.setAccount($url) resolved \"$result\"")

        // The system picker: the provider's roots, then the root folder's children.
        val authority = DriftDocumentsProvider.authority(context)
        context.contentResolver.query(DocumentsContract.buildRootsUri(authority), null, null, null)!!.use { c ->
            println("roots: ${c.count}")
            while (c.moveToNext()) {
                println("  ${c.getString(c.getColumnIndexOrThrow(Root.COLUMN_TITLE))} " +
                    "(${c.getString(c.getColumnIndexOrThrow(Root.COLUMN_SUMMARY))})")
            }
        }
        val children = DocumentsContract.buildChildDocumentsUri(authority, "/")
        val c = context.contentResolver.query(children, null, null, null) ?: return println("the root folder could not be listed")
        c.use {
            println("root folder: ${c.count} entries")
            while (c.moveToNext()) {
                val mime = c.getString(c.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE))
                val kind = if (mime == Document.MIME_TYPE_DIR) "folder" else "$mime, ${c.getLong(c.getColumnIndexOrThrow(Document.COLUMN_SIZE))} bytes"
                println("  ${c.getString(c.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME))}: $kind")
            }
        }
    }
}
