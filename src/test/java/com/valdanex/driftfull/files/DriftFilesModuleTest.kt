/*
 * Calls DriftFilesModule by function name, as the app's JavaScript does, and checks what each call
 * resolves and what it leaves behind: the saved DriftAccount, the URIs notified to the content
 * resolver and the roots the provider then reports. setAccount resolves "" on success and a
 * message on failure, saving nothing when it fails. clear forgets the account and deletes the
 * local copies, and signal announces folders that were listed before.
 */
package com.valdanex.driftfull.files

import android.provider.DocumentsContract
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DriftFilesModuleTest {
    private val context = RuntimeEnvironment.getApplication()
    private val authority = DriftDocumentsProvider.authority(context)
    private val rootsUri = DocumentsContract.buildRootsUri(authority)

    private fun rootCount() = context.contentResolver.query(rootsUri, null, null, null)!!.use { it.count }

    @Test
    fun setAccountSavesAGoodLoginAndAnnouncesTheRoot() {
        val home = DavServer.home()
        // The URL has a trailing slash, and the saved account is expected without it.
        val result = driftFiles(context).call("setAccount", DavServer.url(home) + "/", DavServer.user, DavServer.password)
        assertEquals("", result)
        assertEquals(DriftAccount(DavServer.url(home), DavServer.user, DavServer.password), DriftAccount.load(context))
        // Exactly one notification, for the roots URI, follows a good sign-in.
        assertEquals(listOf(rootsUri), notified(context))
        assertEquals(1, rootCount())
    }

    @Test
    fun setAccountRefusesAndSavesNothingOnFailure() {
        val files = driftFiles(context)
        val url = DavServer.url(DavServer.home())
        // Failures resolve as messages, not exceptions: a wrong password, a missing folder, a
        // closed port and a malformed URL.
        assertEquals("the server refused the login for files (WebDAV)",
            files.call("setAccount", url, DavServer.user, "wrong"))
        assertEquals("files not reachable: Not found",
            files.call("setAccount", "$url/missing", DavServer.user, DavServer.password))
        // The text after the prefix depends on the connection error, so only the prefix is
        // checked.
        val down = files.call("setAccount", "http://127.0.0.1:1", DavServer.user, DavServer.password) as String
        assertTrue(down, down.startsWith("files not reachable: "))
        val malformed = files.call("setAccount", "not a url", DavServer.user, DavServer.password) as String
        assertTrue(malformed, malformed.startsWith("files not reachable: "))
        // None of the failed attempts saved an account, notified anything or made a root appear.
        assertNull(DriftAccount.load(context))
        assertTrue(notified(context).isEmpty())
        assertEquals(0, rootCount())
        assertEquals("no app context", driftFiles(null).call("setAccount", url, DavServer.user, DavServer.password))
    }

    @Test
    fun clearForgetsTheAccountAndTheLocalCopies() {
        File(signIn(context), "a.txt").writeText("a")
        val doc = DocumentsContract.buildDocumentUri(authority, "/a.txt")
        // Reading the document leaves a local copy under the cache folder.
        context.contentResolver.openInputStream(doc)!!.use { it.readBytes() }
        val copies = File(context.cacheDir, "drift-documents")
        assertTrue(copies.list()!!.isNotEmpty())

        driftFiles(context).call("clear")
        assertNull(DriftAccount.load(context))
        // clear removes the whole folder, not just the files in it.
        assertFalse(copies.exists())
        assertEquals(rootsUri, notified(context).last())
        assertEquals(0, rootCount())
    }

    @Test
    fun signalAnnouncesTheListedFoldersAgain() {
        File(signIn(context), "sub").mkdir()
        val listed = listOf("/", "/sub").map { DocumentsContract.buildChildDocumentsUri(authority, it) }
        // Listing a folder is what makes signal announce it again; each cursor is closed at once.
        listed.forEach { context.contentResolver.query(it, null, null, null)!!.close() }
        val before = notified(context).size

        driftFiles(context).call("signal")
        // containsAll is used because other URIs may be announced as well.
        assertTrue(notified(context).drop(before).containsAll(listed))
    }

    @Test
    fun pushTokenResolvesEmpty() {
        // pushToken resolves an empty string.
        assertEquals("", driftFiles(context).call("pushToken"))
    }
}
