/*
 * Exercises the documents provider through the content resolver, as the system picker does,
 * against the rclone WebDAV server from DavServer. Most tests sign in to a fresh home folder,
 * change files straight in that folder on disk, then check what the provider lists, reads, writes,
 * creates, renames, moves and deletes. Document ids are paths from the account's home folder, with
 * "/" as its root. Uploads finish on another thread, so those checks poll the notified URIs.
 * Failures are expected as FileNotFoundException carrying a message for the user.
 */
package com.valdanex.driftfull.files

import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import com.valdanex.driftfull.R
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DriftDocumentsProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val resolver = context.contentResolver
    private val authority = DriftDocumentsProvider.authority(context)

    private fun doc(id: String) = DocumentsContract.buildDocumentUri(authority, id)
    private fun children(id: String) = DocumentsContract.buildChildDocumentsUri(authority, id)
    /**
     * Reads every row of a query by moving the cursor to each position and mapping it with row;
     * the !! fails the test on a null cursor, so a query expected to give null is made directly
     * instead.
     */
    private fun <T> rows(uri: Uri, row: (Cursor) -> T): List<T> =
        resolver.query(uri, null, null, null)!!.use { c -> List(c.count) { c.moveToPosition(it); row(c) } }
    private fun Cursor.string(column: String): String? = getString(getColumnIndexOrThrow(column))
    private fun names(id: String) = rows(children(id)) { it.string(Document.COLUMN_DISPLAY_NAME) }
    /**
     * Decodes the whole document with the platform's default charset.
     */
    private fun read(id: String) = resolver.openInputStream(doc(id))!!.use { String(it.readBytes()) }

    @Test
    fun rootsOnlyAfterSignIn() {
        // Before sign-in the roots query still returns a cursor, just with no rows.
        assertEquals(0, rows(DocumentsContract.buildRootsUri(authority)) { it }.size)
        signIn(context)
        val root = rows(DocumentsContract.buildRootsUri(authority)) { c ->
            listOf(Root.COLUMN_TITLE, Root.COLUMN_SUMMARY, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_ICON, Root.COLUMN_FLAGS)
                .map { c.string(it) }
        }
        // Only the create and is-child flags are expected; the icon and flags columns are compared
        // as decimal strings, the icon as the launcher resource id.
        val flags = Root.FLAG_SUPPORTS_CREATE or Root.FLAG_SUPPORTS_IS_CHILD
        assertEquals(listOf(listOf("drift", DavServer.user, "/", R.mipmap.ic_launcher.toString(), "$flags")), root)
    }

    @Test
    fun browsesFoldersFirstThenByName() {
        val home = signIn(context)
        File(home, "zeta").mkdir()
        File(home, "Alpha").mkdir()
        File(home, "Alpha/inner.txt").writeText("in")
        // This name has a space, a plus and a percent sign, which must come back unchanged as both
        // name and id.
        File(home, "b 1+1%.txt").writeText("bbb")
        File(home, "a.png").writeText("a")
        val row = listOf(Document.COLUMN_DISPLAY_NAME, Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED)
        val all = rows(children("/")) { c -> row.map { c.string(it) } }
        // Folders come first, then files, each group ordered by name.
        assertEquals(listOf("Alpha", "zeta", "a.png", "b 1+1%.txt"), all.map { it[0] })
        // A folder's id is its path, its mime type is the directory type and its size is null.
        assertEquals(listOf("/Alpha", Document.MIME_TYPE_DIR, null), all[0].subList(1, 4))
        // Size 3 is the byte count of "bbb"; the mime type follows the .txt extension.
        assertEquals(listOf("/b 1+1%.txt", "text/plain", "3"), all[3].subList(1, 4))
        assertTrue(all.all { it[4]!!.toLong() > 0 })

        // One document: the root, a cached entry, and one that needs a stat.
        assertEquals(listOf("drift"), rows(doc("/")) { it.string(Document.COLUMN_DISPLAY_NAME) })
        // Size 2 is the byte count of "in", from a folder that was never listed.
        assertEquals(listOf("2"), rows(doc("/Alpha/inner.txt")) { it.string(Document.COLUMN_SIZE) })
        // A missing document gives a null cursor rather than an exception, so the query is made
        // without rows().
        assertNull(resolver.query(doc("/missing"), null, null, null))
        assertEquals("image/png", resolver.getType(doc("/a.png")))
        assertEquals(Document.MIME_TYPE_DIR, resolver.getType(doc("/zeta")))

        // Inside a granted tree, only its own descendants are reached.
        val tree = DocumentsContract.buildTreeDocumentUri(authority, "/Alpha")
        // The tree is granted at /Alpha, so listing /Alpha through it shows only inner.txt.
        assertEquals(listOf("inner.txt"), rows(DocumentsContract.buildChildDocumentsUriUsingTree(tree, "/Alpha")) {
            it.string(Document.COLUMN_DISPLAY_NAME)
        })
        assertEquals(1, rows(DocumentsContract.buildDocumentUriUsingTree(tree, "/Alpha/inner.txt")) { it }.size)
        // /zeta lies outside the granted tree, so reaching it through the tree throws
        // SecurityException.
        assertThrows(SecurityException::class.java) { rows(DocumentsContract.buildDocumentUriUsingTree(tree, "/zeta")) { it } }
    }

    @Test
    fun readsAndFetchesAgainWhenChanged() {
        val file = File(signIn(context), "notes.txt").apply { writeText("first") }
        assertEquals("first", read("/notes.txt"))
        file.writeText("second, longer")
        // The longer text on the server must replace what the first read fetched.
        assertEquals("second, longer", read("/notes.txt"))
    }

    @Test
    fun writesUploadWhenClosed() {
        val file = File(signIn(context), "notes.txt").apply { writeText("old text") }
        // Mode w truncates, so "old text" becomes "new"; mode wa appends, so "new" plus "+more"
        // gives "new+more".
        for ((mode, written, expected) in listOf(Triple("w", "new", "new"), Triple("wa", "+more", "new+more"))) {
            // Counting the notifications first lets the checks look only at those caused by this
            // write.
            val before = notified(context).size
            resolver.openOutputStream(doc("/notes.txt"), mode)!!.use { it.write(written.toByteArray()) }
            // The upload runs on the provider's upload thread, then the folder is announced.
            var tries = 0
            // Polls up to 100 times, 50 ms apart, for the root folder's children URI to be
            // announced.
            while (children("/") !in notified(context).drop(before) && tries++ < 100) Thread.sleep(50)
            assertTrue(children("/") in notified(context).drop(before))
            assertEquals(expected, file.readText())
        }
        // A writer that fails leaves later reads the server's text, not the emptied local copy.
        assertEquals("new+more", read("/notes.txt"))
        // Closing a w descriptor with an error must not upload the emptied file.
        resolver.openFileDescriptor(doc("/notes.txt"), "w")!!.closeWithError("writer failed")
        assertEquals("new+more", read("/notes.txt"))
    }

    @Test
    fun createsWithAFreeName() {
        val home = signIn(context)
        File(home, "notes.txt").writeText("x")
        val root = doc("/")
        // Although only lowercase notes.txt exists, Notes.txt counts as taken, so the first copy
        // gets " (1)" and the next, with that name now taken too, gets " (2)".
        assertEquals(doc("/Notes (1).txt"), DocumentsContract.createDocument(resolver, root, "text/plain", "Notes.txt"))
        assertEquals(doc("/Notes (2).txt"), DocumentsContract.createDocument(resolver, root, "text/plain", "Notes.txt"))
        assertEquals(doc("/folder"), DocumentsContract.createDocument(resolver, root, Document.MIME_TYPE_DIR, "folder"))
        assertTrue(File(home, "folder").isDirectory)
        // A newly created file starts empty on the server.
        assertEquals(0L, File(home, "Notes (2).txt").length())
        // An empty name, ".." and a name with a slash are each refused.
        for (bad in listOf("", "..", "a/b")) {
            assertThrows(FileNotFoundException::class.java) {
                DocumentsContract.createDocument(resolver, root, "text/plain", bad)
            }
        }
    }

    @Test
    fun renamesMovesAndDeletes() {
        val home = signIn(context)
        File(home, "dir/sub").mkdirs()
        File(home, "dir/sub/deep.txt").writeText("deep")
        File(home, "a.txt").writeText("a")
        File(home, "b.txt").writeText("b")
        File(home, "dir/b.txt").writeText("b")

        assertEquals(doc("/c.txt"), DocumentsContract.renameDocument(resolver, doc("/a.txt"), "c.txt"))
        // Renaming onto the existing b.txt fails rather than overwriting it.
        assertThrows(FileNotFoundException::class.java) { DocumentsContract.renameDocument(resolver, doc("/c.txt"), "b.txt") }
        assertEquals(doc("/dir/c.txt"), DocumentsContract.moveDocument(resolver, doc("/c.txt"), doc("/"), doc("/dir")))
        // Moving b.txt into /dir fails because /dir/b.txt already exists.
        assertThrows(FileNotFoundException::class.java) {
            DocumentsContract.moveDocument(resolver, doc("/b.txt"), doc("/"), doc("/dir"))
        }
        assertEquals(listOf("sub", "b.txt", "c.txt"), names("/dir"))

        // Reading first leaves a local copy of b.txt, which the removal below must also drop.
        read("/b.txt")
        assertTrue(DocumentsContract.removeDocument(resolver, doc("/b.txt"), doc("/")))
        assertTrue(DocumentsContract.deleteDocument(resolver, doc("/dir")))
        // Deleting a document that does not exist still reports success.
        assertTrue(DocumentsContract.deleteDocument(resolver, doc("/gone.txt")))
        assertEquals(emptyList<String>(), home.list()!!.toList())
        // Every local copy must be gone; only the .etag files may remain.
        assertEquals(emptyList<String>(), File(context.cacheDir, "drift-documents").list()!!.filterNot { it.endsWith(".etag") })
    }

    @Test
    fun failuresReachTheCallerAsFileNotFound() {
        // Runs the block, requires a FileNotFoundException and returns its message.
        val message = { block: () -> Unit -> assertThrows(FileNotFoundException::class.java, block).message }
        assertEquals("Sign in to drift first", message { read("/a.txt") })
        signIn(context)
        assertEquals("/a.txt not found", message { read("/a.txt") })
        // Saves a wrong password directly, skipping setAccount's login check, so the server itself
        // refuses the next request.
        DriftAccount.save(context, DriftAccount.load(context)!!.copy(password = "wrong"))
        assertEquals("Not allowed (sign in to drift again)", message {
            DocumentsContract.createDocument(resolver, doc("/"), "text/plain", "a.txt")
        })
    }
}
