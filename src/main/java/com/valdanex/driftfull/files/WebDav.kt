/*
 * A WebDAV client bound to one account. Each public operation builds a URL under the account root
 * with url(), sends it through call() with Basic credentials on a single shared OkHttpClient, and
 * validates the status with check(). check() closes the response and throws DavException on any
 * unexpected code. PROPFIND answers are parsed by parseMultistatus(), and relPath() turns each
 * href into an Entry path relative to the root. Higher operations are built from the lower ones:
 * move() calls exists() before MOVE, and removeTree() calls list() and delete(), deleting children
 * before their parent.
 */
package com.valdanex.driftfull.files

import android.util.Xml
import java.io.File
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.xmlpull.v1.XmlPullParser

/**
 * The WebDAV protocol layer: lists, stats, uploads, downloads, moves and
 * deletes entries below the account's folder on the server.
 */
class WebDav(private val account: DriftAccount) {

    private val root = (account.server.trimEnd('/') + "/").toHttpUrl()
    private val auth = Credentials.basic(account.user, account.password, Charsets.UTF_8)
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /** One entry from a PROPFIND answer. */
    data class Entry(
        val path: String,     // relative, no leading slash, e.g. personal/photos/a.jpg
        val isDir: Boolean,
        val size: Long,
        val modified: Long,   // ms epoch; 0 when unknown
        val etag: String,
    ) {
        // This is the last path segment, so "personal/photos/a.jpg" gives "a.jpg". A top-level
        // entry gives its whole path.
        val name: String get() = path.substringAfterLast('/')
    }

    /** The URL for a relative path; directories always end with a slash. */
    fun url(path: String, dir: Boolean = false): HttpUrl {
        val b = root.newBuilder()
        // Empty segments are dropped, so "/a//b/" and "a/b" both become the segments a, b.
        val segs = path.split('/').filter { it.isNotEmpty() }
        segs.forEach { b.addPathSegment(it) }
        // An empty final segment yields a trailing slash, so url("x/y", dir = true) ends in
        // "x/y/". For an empty path the root already ends in a slash.
        if (dir && segs.isNotEmpty()) b.addPathSegment("")
        return b.build()
    }

    private fun call(
        method: String,
        path: String,
        dir: Boolean = false,
        body: RequestBody? = null,
        headers: Map<String, String> = emptyMap(),
    ): Response {
        val req = Request.Builder()
            .url(url(path, dir))
            .header("Authorization", auth)
            .method(method, body)
        // header() replaces any earlier value with the same name, so a map entry overrides the
        // defaults set above.
        headers.forEach { (k, v) -> req.header(k, v) }
        return http.newCall(req.build()).execute()
    }

    /**
     * On success the code is returned and the response stays open for the caller's use block.
     */
    private fun Response.check(vararg ok: Int): Int {
        if (code !in ok) {
            val msg = when (code) {
                401, 403 -> "Not allowed (sign in to drift again)"
                404 -> "Not found"
                412 -> "Already exists"
                507 -> "Storage full"
                else -> "Server answered HTTP $code"
            }
            close()
            throw DavException(code, msg)
        }
        return code
    }

    /**
     * The status is kept so callers such as stat() and removeTree() can tell 404 apart from other
     * failures.
     */
    class DavException(val status: Int, message: String) : Exception(message)

    private val propfindBody = """<?xml version="1.0" encoding="utf-8"?>""" +
        """<D:propfind xmlns:D="DAV:"><D:prop><D:resourcetype/>""" +
        """<D:getcontentlength/><D:getlastmodified/><D:getetag/></D:prop></D:propfind>"""

    /** Lists a folder's children (one level, the folder itself excluded). */
    fun list(path: String): List<Entry> =
        propfind(path, "1", dir = true).filter { it.path != path.trim('/') }

    /** Metadata of one entry, or null when it does not exist. */
    fun stat(path: String): Entry? =
        try {
            // With Depth 0 the answer describes at most the entry itself. An empty answer, or an
            // href outside the root, gives null.
            propfind(path, "0", dir = false).firstOrNull()
        } catch (e: DavException) {
            // Only 404 means "absent". Auth, storage and other errors still propagate.
            if (e.status == 404) null else throw e
        }

    fun exists(path: String) = stat(path) != null

    private fun propfind(path: String, depth: String, dir: Boolean): List<Entry> =
        call("PROPFIND", path, dir,
            propfindBody.toRequestBody("application/xml; charset=utf-8".toMediaType()),
            mapOf("Depth" to depth)
        ).use { r ->
            r.check(207)
            // A missing body is parsed as an empty string.
            parseMultistatus(r.body?.string().orEmpty())
        }

    /** Creates one collection. */
    fun mkcol(path: String) {
        call("MKCOL", path, dir = true).use { it.check(201) }
    }

    /** Uploads a file's bytes; `createOnly` fails rather than overwriting. */
    fun put(path: String, file: File?, createOnly: Boolean) {
        // Without a file, an empty body is sent, which creates a zero-length file.
        val body = file?.asRequestBody("application/octet-stream".toMediaType())
            ?: ByteArray(0).toRequestBody(null)
        // "If-None-Match: *" asks the server to refuse when the target exists. That refusal
        // usually comes back as 412 and surfaces as "Already exists".
        call("PUT", path, dir = false, body,
            if (createOnly) mapOf("If-None-Match" to "*") else emptyMap()
        ).use { it.check(200, 201, 204) }
    }

    /** Downloads a file's bytes to disk, via a part-file then a rename. */
    fun get(path: String, to: File) {
        call("GET", path).use { r ->
            r.check(200)
            val body = r.body!!
            // The part file sits beside the target, so an interrupted download never leaves a
            // truncated file under the real name.
            val part = File(to.parentFile, to.name + ".part")
            body.byteStream().use { input ->
                part.outputStream().use { out -> input.copyTo(out) }
            }
            // If the rename fails, for example because the target already exists on some
            // filesystems, the bytes are copied over and the part file is removed.
            if (!part.renameTo(to)) {
                part.copyTo(to, overwrite = true)
                part.delete()
            }
        }
    }

    /** Moves an entry within the same account, refusing to overwrite. */
    fun move(from: String, to: String, isDir: Boolean) {
        // The existence check gives a named error before the request is sent. "Overwrite: F" also
        // makes the server itself refuse to replace an existing entry.
        if (exists(to)) throw DavException(412, "“${to.substringAfterLast('/')}” already exists there")
        call("MOVE", from, isDir, null,
            mapOf("Destination" to url(to, isDir).toString(), "Overwrite" to "F")
        ).use { it.check(201, 204) }
    }

    /** Deletes an entry; a missing one is not an error. */
    fun delete(path: String, isDir: Boolean = false) {
        // A 404 is treated as success. Every other code must be 200 or 204.
        call("DELETE", path, isDir).use { if (it.code != 404) it.check(200, 204) }
    }

    /** Removes a collection and everything under it, file by file. */
    fun removeTree(path: String) {
        // A collection that is already gone ends the removal quietly.
        val children = try {
            list(path)
        } catch (e: DavException) {
            if (e.status != 404) throw e
            return
        }
        children.forEach {
            // Removal is depth-first, so each collection is empty by the time its own DELETE is
            // sent.
            if (it.isDir) removeTree(it.path) else delete(it.path)
        }
        delete(path, isDir = true)
    }

    // --- PROPFIND parsing ----------------------------------------------------

    private fun parseMultistatus(xml: String): List<Entry> {
        val out = ArrayList<Entry>()
        val p = Xml.newPullParser()
        // With namespace processing on, p.name is the local name, so "response" matches whatever
        // prefix the server chose for the DAV: namespace.
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        p.setInput(xml.reader())
        var href = ""
        var size = 0L
        var mod = 0L
        var tag = ""
        var dir = false
        var text = StringBuilder()
        var event = p.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    // Text is reset at every start and end tag, so the value read at an end tag is
                    // only the text since the last tag.
                    text = StringBuilder()
                    when (p.name) {
                        "response" -> { href = ""; size = 0; mod = 0; tag = ""; dir = false }
                        "collection" -> dir = true
                    }
                }
                XmlPullParser.TEXT -> text.append(p.text)
                XmlPullParser.END_TAG -> {
                    val value = text.toString().trim()
                    // Collections are stored with size 0, whatever getcontentlength said.
                    when (p.name) {
                        "href" -> href = value
                        "getcontentlength" -> size = value.toLongOrNull() ?: 0
                        "getlastmodified" -> mod = parseHttpDate(value)
                        "getetag" -> tag = value
                        "response" -> {
                            // Responses outside the account's root are skipped.
                            relPath(href)?.let { rel ->
                                out.add(Entry(rel, dir, if (dir) 0 else size, mod, tag))
                            }
                        }
                    }
                    text = StringBuilder()
                }
            }
            event = p.next()
        }
        return out
    }

    /**
     * This is the percent-encoded root path, always ending in "/".
     */
    private val rootPath: String get() = root.encodedPath

    private fun relPath(href: String): String? {
        val scheme = href.indexOf("://")
        val path = if (scheme >= 0) {
            val slash = href.indexOf('/', scheme + 3)
            href.substring(if (slash < 0) href.length else slash)
        } else {
            href
        }
        // href arrives percent-encoded; compare and slice on the encoded path.
        val full = path.replace(Regex("//+"), "/")
        // The root itself written without its slash is also accepted, for example "/dav" when
        // rootPath is "/dav/".
        if (!full.startsWith(rootPath) && full.trimEnd('/') + "/" != rootPath) return null
        // The root itself maps to the empty relative path.
        val rel = if (full.length > rootPath.length) full.substring(rootPath.length) else ""
        return try {
            // "+" is escaped first so URLDecoder keeps it instead of turning it into a space. For
            // example, "a%20b+c" becomes "a b+c". On malformed escapes the encoded text is kept.
            if ('%' in rel) URLDecoder.decode(rel.replace("+", "%2B"), "UTF-8") else rel
        } catch (e: IllegalArgumentException) {
            rel
        }.trim('/')
    }

    private fun parseHttpDate(v: String): Long = try {
        // Locale.US is used so English day and month names parse on any device locale. A blank or
        // unparseable date yields 0.
        val f = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
        f.timeZone = TimeZone.getTimeZone("GMT")
        f.parse(v)?.time ?: 0
    } catch (_: Exception) {
        0
    }
}
