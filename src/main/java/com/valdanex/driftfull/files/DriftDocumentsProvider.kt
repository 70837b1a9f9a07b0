/*
 * Publishes a WebDAV account's files to Android's storage-access framework as one root, turning
 * each provider callback into calls on a WebDav client built from the stored DriftAccount.
 * Document IDs are slash-prefixed server paths. Parent, child and type questions are answered with
 * string work on the ID plus a per-folder listing cache that queryChildDocuments fills and
 * changed() invalidates. Opening a file goes through a local copy in the cache directory tagged
 * with the server etag, and a write descriptor uploads that copy on a background thread when
 * closed. The companion lets other code tell the system to re-query roots or recently listed
 * folders.
 */
package com.valdanex.driftfull.files

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap

/**
 * Drift in the system file picker: the signed-in account's WebDAV tree is
 * offered to any app that uses the storage-access framework.
 *
 * Reads are served from a local copy that is fetched again only when the
 * server's etag changes. A "write" goes to the local copy and is uploaded
 * when the writing app closes the descriptor.
 */
class DriftDocumentsProvider : DocumentsProvider() {

    /**
     * Client for the account held in davFor; webdav() replaces both together while holding the
     * lock.
     */
    private var dav: WebDav? = null
    private var davFor: DriftAccount? = null
    /**
     * Last listing per folder document ID, written by queryChildDocuments and cleared by changed()
     * or an account switch; queryDocument, getDocumentType and isDir read it to avoid a stat.
     */
    private val cache = ConcurrentHashMap<String, List<WebDav.Entry>>()

    /** Uploads finish on this, not on the Binder thread that closed the fd. */
    private lateinit var uploads: Handler

    override fun onCreate(): Boolean {
        // getLooper returns null for a thread that is not alive, so start() has to run before the
        // looper is taken.
        uploads = Handler(HandlerThread("drift-documents-upload").apply { start() }.looper)
        return true
    }

    private fun ctx(): Context = context!!

    /**
     * Synchronized so concurrent Binder calls cannot build two clients or clear the cache twice
     * for one account switch; an account that differs by != gets a fresh client and an empty
     * cache.
     */
    @Synchronized
    private fun webdav(): WebDav {
        val acct = DriftAccount.load(ctx()) ?: throw FileNotFoundException("Sign in to drift first")
        if (acct != davFor) {
            dav = WebDav(acct)
            davFor = acct
            cache.clear()
        }
        return dav!!
    }

    // Document ID == "/" plus the server-relative path; the root is "/",
    // whose path is "".
    private fun pathOf(docId: String) = docId.trim('/')
    private fun docIdOf(path: String) = "/" + path.trim('/')
    /**
     * Example: "/a/b/c.txt" gives path "a/b/c.txt", then "a/b", then "/a/b"; "/c.txt" has no
     * slash, so the default "" yields the root "/".
     */
    private fun parentOf(docId: String) = docIdOf(pathOf(docId).substringBeforeLast('/', ""))

    private fun mimeOf(name: String, isDir: Boolean): String {
        if (isDir) return DocumentsContract.Document.MIME_TYPE_DIR
        // Lowercased before lookup, so "report.PDF" looks up "pdf" and "a.tar.gz" looks up only
        // "gz".
        val ext = name.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }

    private fun MatrixCursor.addRow(e: WebDav.Entry) {
        // Every entry can be deleted, renamed and moved; files also accept writes and folders
        // accept new children. A modified time of zero or less is left null.
        var flags = (DocumentsContract.Document.FLAG_SUPPORTS_DELETE
                or DocumentsContract.Document.FLAG_SUPPORTS_RENAME
                or DocumentsContract.Document.FLAG_SUPPORTS_MOVE)
        flags = if (e.isDir) flags or DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE
        else flags or DocumentsContract.Document.FLAG_SUPPORTS_WRITE
        newRow()
            .add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, docIdOf(e.path))
            .add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, e.name)
            .add(DocumentsContract.Document.COLUMN_MIME_TYPE, mimeOf(e.name, e.isDir))
            .add(DocumentsContract.Document.COLUMN_FLAGS, flags)
            // no size for directories
            .add(DocumentsContract.Document.COLUMN_SIZE, if (e.isDir) null else e.size)
            .add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, e.modified.takeIf { it > 0 })
    }

    // Logs the failure and reports it as a FileNotFoundException.
    private fun fail(what: String, e: Exception): Nothing {
        Log.w(TAG, "$what: ${e.message}")
        // The Nothing return type lets callers use fail() as the value of a catch branch inside
        // try or elvis expressions.
        throw FileNotFoundException(e.message ?: what)
    }

    /**
     * Called after each change made through this provider. It drops the folder's listing so the
     * next lookup goes to the server, then notifies the same children URI that queryChildDocuments
     * sets on its cursor.
     */
    private fun changed(folderId: String) {
        cache.remove(folderId)
        ctx().contentResolver.notifyChange(
            DocumentsContract.buildChildDocumentsUri(authority(ctx()), folderId), null
        )
    }

    override fun queryRoots(projection: Array<out String>?): Cursor {
        val row = MatrixCursor(projection ?: ROOT_COLUMNS)
        // Before sign-in there is no tree, hence no root.
        val acct = DriftAccount.load(ctx()) ?: return row
        // Root document ID "/" leads to queryDocument's root branch; FLAG_SUPPORTS_IS_CHILD makes
        // the framework ask isChildDocument.
        row.newRow()
            .add(DocumentsContract.Root.COLUMN_ROOT_ID, ROOT_ID)
            .add(
                DocumentsContract.Root.COLUMN_FLAGS,
                DocumentsContract.Root.FLAG_SUPPORTS_CREATE or DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD,
            )
            .add(DocumentsContract.Root.COLUMN_TITLE, "drift")
            .add(DocumentsContract.Root.COLUMN_SUMMARY, acct.user)
            .add(DocumentsContract.Root.COLUMN_DOCUMENT_ID, "/")
            .add(DocumentsContract.Root.COLUMN_ICON, ctx().applicationInfo.icon)
        return row
    }

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor {
        val row = MatrixCursor(projection ?: DOC_COLUMNS)
        // The root is answered without a server call and only allows creating children.
        if (pathOf(documentId).isEmpty()) {
            row.newRow()
                .add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, "/")
                .add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, "drift")
                .add(DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.MIME_TYPE_DIR)
                .add(DocumentsContract.Document.COLUMN_FLAGS,
                    DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE)
            return row
        }
        // The parent's cached listing first; hit the server only on a miss.
        val hit = cache[parentOf(documentId)]?.firstOrNull { docIdOf(it.path) == documentId }
            ?: try {
                webdav().stat(pathOf(documentId))
            } catch (e: Exception) {
                fail("stat $documentId", e)
            } ?: throw FileNotFoundException("$documentId not found")
        row.addRow(hit)
        return row
    }

    override fun queryChildDocuments(
        parentDocumentId: String,
        projection: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val row = MatrixCursor(projection ?: DOC_COLUMNS)
        val entries = try {
            webdav().list(pathOf(parentDocumentId))
        } catch (e: Exception) {
            fail("list $parentDocumentId", e)
        }
        // Replaces any earlier listing for this folder, so later lookups see the server's current
        // children.
        cache[parentDocumentId] = entries
        // Remembered so notifyFolders() can ask for this folder to be re-listed.
        listed[parentDocumentId] = System.currentTimeMillis()
        // Folders first, then by name.
        entries.sortedWith(compareBy({ !it.isDir }, { it.name.lowercase() }))
            .forEach { row.addRow(it) }
        // Binds the cursor to the URI that changed() and notifyFolders() notify, so open views
        // re-query after a change.
        row.setNotificationUri(ctx().contentResolver,
            DocumentsContract.buildChildDocumentsUri(authority(ctx()), parentDocumentId))
        return row
    }

    // A document is its path; the root "" contains everything.
    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean {
        val parent = pathOf(parentDocumentId)
        val doc = pathOf(documentId)
        // The trailing slash keeps "/docsx/a" from counting as a child of "/docs", while
        // "/docs/a.txt" does.
        return parent.isEmpty() || doc.startsWith("$parent/")
    }

    override fun getDocumentType(documentId: String): String {
        if (pathOf(documentId).isEmpty()) return DocumentsContract.Document.MIME_TYPE_DIR
        val name = pathOf(documentId).substringAfterLast('/')
        // A folder only when the cached listing says so; otherwise the
        // type comes from the extension.
        val entry = cache[parentOf(documentId)]?.firstOrNull { docIdOf(it.path) == documentId }
        // Without a cached entry a path counts as a file, e.g. an unlisted "/notes.txt" is typed
        // from its "txt" extension.
        return mimeOf(name, entry?.isDir ?: false)
    }

    /** Local copy of a server path; its etag is kept in a ".etag" file beside it. */
    private fun localFile(path: String): File {
        val dir = File(ctx().cacheDir, "drift-documents").apply { mkdirs() }
        // Collisions between similar names are fenced by the hash prefix.
        val safe = path.replace(Regex("[^A-Za-z0-9._-]"), "_")
        // Example: "a b.txt" and "a_b.txt" both have the safe part "a_b.txt" but differ in the
        // hash of the original path; toUInt keeps the prefix free of a minus sign.
        return File(dir, "${path.hashCode().toUInt()}-$safe")
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
        val path = pathOf(documentId)
        val dav = webdav()
        val local = localFile(path)
        val writing = mode.contains('w')
        try {
            when {
                // Truncating modes ("wt", or plain "w") start from an empty local file with no
                // download. Other modes such as "r", "rw" or "wa" need the current content and go
                // to the etag check.
                writing && ('t' in mode || mode == "w") -> local.writeBytes(ByteArray(0))
                else -> {
                    val info = dav.stat(path) ?: throw FileNotFoundException("$documentId not found")
                    val etagFile = File("${local.path}.etag")
                    // Downloads when the copy or its etag file is missing or the stored etag
                    // differs from the server's; otherwise the existing copy is served as is.
                    if (!local.exists() || !etagFile.exists() || etagFile.readText() != info.etag) {
                        dav.get(path, local)
                        // The etag is written only after get returns, so a download that throws
                        // leaves no matching tag behind.
                        etagFile.writeText(info.etag)
                    }
                }
            }
            // A copy being written no longer matches the server's etag.
            if (writing) File("${local.path}.etag").delete()
        } catch (e: FileNotFoundException) {
            throw e  // already the type callers expect
        } catch (e: Exception) {
            fail("open $documentId", e)
        }
        val pfdMode = ParcelFileDescriptor.parseMode(mode)
        // Read-only descriptors need no close callback because nothing is sent back.
        if (!writing) return ParcelFileDescriptor.open(local, pfdMode)
        // The listener runs on the uploads thread. A non-null error means the writer failed or
        // died, and nothing is uploaded. After a successful PUT the parent folder is refreshed;
        // upload failures are only logged because the writing app has already closed.
        return ParcelFileDescriptor.open(local, pfdMode, uploads) { error ->
            if (error != null) {
                Log.w(TAG, "write $documentId not closed cleanly: ${error.message}")
            } else try {
                dav.put(path, local, createOnly = false)
                File("${local.path}.etag").delete()
                changed(parentOf(documentId))
            } catch (e: Exception) {
                Log.w(TAG, "upload $documentId: ${e.message}")
            }
        }
    }

    /** "name (1).ext" until there is no sibling by that name. */
    private fun freeName(dav: WebDav, parentPath: String, name: String): String {
        // Names are compared in lowercase against a fresh listing, so "report.PDF" makes
        // "Report.pdf" taken.
        val taken = dav.list(parentPath).mapTo(HashSet()) { it.name.lowercase() }
        if (name.lowercase() !in taken) return name
        // A leading dot does not start an extension: ".bashrc" becomes ".bashrc (1)", while
        // "a.txt" becomes "a (1).txt", then "a (2).txt".
        val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
        val stem = name.substring(0, dot)
        val ext = name.substring(dot)
        return generateSequence(1) { it + 1 }
            .map { "$stem ($it)$ext" }
            .first { it.lowercase() !in taken }
    }

    private fun validName(name: String): String {
        val trimmed = name.trim()
        // Rejects names that would be empty or would change the path structure; the message keeps
        // the name as given.
        if (trimmed.isEmpty() || trimmed == "." || trimmed == ".." || '/' in trimmed) {
            throw FileNotFoundException("Invalid name “$name”")
        }
        // Surrounding spaces are dropped, so "  x  " is created as "x".
        return trimmed
    }

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val dav = webdav()
        val parent = pathOf(parentDocumentId)
        try {
            // validName runs first, so an invalid name fails before the listing is fetched.
            val name = freeName(dav, parent, validName(displayName))
            val path = if (parent.isEmpty()) name else "$parent/$name"
            // Folders are created with mkcol; files are created by an upload with no content and
            // createOnly set.
            if (mimeType == DocumentsContract.Document.MIME_TYPE_DIR) dav.mkcol(path)
            else dav.put(path, file = null, createOnly = true)
            changed(parentDocumentId)
            return docIdOf(path)
        } catch (e: Exception) {
            fail("create in $parentDocumentId", e)
        }
    }

    /** Is it a folder? Cached answer when there is one, one stat otherwise. */
    private fun isDir(dav: WebDav, documentId: String): Boolean {
        val entry = cache[parentOf(documentId)]?.find { docIdOf(it.path) == documentId }
        // Cached answer first, then a stat; a path the server does not know counts as a file.
        return entry?.isDir ?: dav.stat(pathOf(documentId))?.isDir ?: false
    }

    override fun renameDocument(documentId: String, displayName: String): String {
        val dav = webdav()
        try {
            val parent = parentOf(documentId)
            val parentPath = pathOf(parent)
            val prefix = if (parentPath.isEmpty()) "" else "$parentPath/"
            // The new name is not passed through freeName, so it is used exactly as validated.
            val target = prefix + validName(displayName)
            dav.move(pathOf(documentId), target, isDir(dav, documentId))
            changed(parent)
            return docIdOf(target)
        } catch (e: Exception) {
            fail("rename $documentId", e)
        }
    }

    override fun moveDocument(
        sourceDocumentId: String,
        sourceParentDocumentId: String,
        targetParentDocumentId: String,
    ): String {
        val dav = webdav()
        try {
            val name = pathOf(sourceDocumentId).substringAfterLast('/')
            val targetPath = pathOf(targetParentDocumentId)
            val target = (if (targetPath.isEmpty()) "" else "$targetPath/") + name
            // The item keeps its last path segment and only changes folder; both folders are
            // refreshed afterwards.
            dav.move(pathOf(sourceDocumentId), target, isDir(dav, sourceDocumentId))
            changed(sourceParentDocumentId)
            changed(targetParentDocumentId)
            return docIdOf(target)
        } catch (e: Exception) {
            fail("move $sourceDocumentId", e)
        }
    }

    override fun deleteDocument(documentId: String) {
        val dav = webdav()
        try {
            // Folders are removed as a whole tree.
            if (isDir(dav, documentId)) dav.removeTree(pathOf(documentId))
            else dav.delete(pathOf(documentId))
            // Removes the local copy of this path as well.
            localFile(pathOf(documentId)).delete()
            changed(parentOf(documentId))
        } catch (e: Exception) {
            fail("delete $documentId", e)
        }
    }

    /**
     * The parent is ignored, so the item is deleted on the server rather than unlinked from one
     * folder.
     */
    override fun removeDocument(documentId: String, parentDocumentId: String) =
        deleteDocument(documentId)

    companion object {
        private const val TAG = "DriftDocuments"
        private const val ROOT_ID = "drift"

        // Derived from the package name, so it must match the authority under which the provider
        // is registered.
        fun authority(context: Context) = "${context.packageName}.documents"

        /** Tells the system that the list of roots changed. */
        fun notifyRoots(context: Context) {
            context.contentResolver.notifyChange(
                DocumentsContract.buildRootsUri(authority(context)), null,
            )
        }

        /** Folders the system listed lately, with the time of the listing;
         *  notifyFolders() drops those older than 30 minutes. */
        private val listed = ConcurrentHashMap<String, Long>()

        fun notifyFolders(context: Context) {
            val now = System.currentTimeMillis()
            for ((folderId, lastList) in listed) {
                // The limit is 30 × 60,000 = 1,800,000 ms. Removing entries while iterating a
                // ConcurrentHashMap does not throw.
                if (now - lastList > 30 * 60_000) {
                    listed.remove(folderId)
                    continue
                }
                context.contentResolver.notifyChange(
                    DocumentsContract.buildChildDocumentsUri(authority(context), folderId), null,
                )
            }
        }

        // Default columns used when a caller passes no projection to queryRoots.
        private val ROOT_COLUMNS = arrayOf(
            DocumentsContract.Root.COLUMN_ROOT_ID,
            DocumentsContract.Root.COLUMN_FLAGS,
            DocumentsContract.Root.COLUMN_TITLE,
            DocumentsContract.Root.COLUMN_SUMMARY,
            DocumentsContract.Root.COLUMN_DOCUMENT_ID,
            DocumentsContract.Root.COLUMN_ICON,
        )
        // Default columns for the document queries, matching what addRow fills.
        private val DOC_COLUMNS = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
        )
    }
}
