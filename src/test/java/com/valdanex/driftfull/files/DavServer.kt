package com.valdanex.driftfull.files

import android.content.Context
import android.net.Uri
import expo.modules.kotlin.modules.AppContext
import java.io.File
import java.net.Socket
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf

/** The tests' WebDAV server: rclone on loopback, at the build's settings dav.addr, dav.user, dav.password. */
object DavServer {
    val addr: String = System.getProperty("dav.addr")
    val user: String = System.getProperty("dav.user")
    val password: String = System.getProperty("dav.password")
    private val dir: File = Files.createTempDirectory("drift-dav").toFile()
    private var homes = 0

    init {
        val rclone = ProcessBuilder(
            "rclone", "serve", "webdav", dir.path, "--addr", addr,
            "--user", user, "--pass", password, "--dir-cache-time", "0s",
        ).redirectErrorStream(true).redirectOutput(File("target/rclone.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { rclone.destroy() })
        val (host, port) = addr.split(':')
        for (i in 1..100) {
            if (runCatching { Socket(host, port.toInt()).close() }.isSuccess) break
            check(rclone.isAlive && i < 100) { "rclone did not start, see target/rclone.log" }
            Thread.sleep(100)
        }
    }

    /** A new empty folder on the server for one test's account, with spaces in its name. */
    fun home(): File = File(dir, "home ${++homes}").apply { mkdirs() }

    fun url(home: File) = "http://$addr/" + home.name.replace(" ", "%20")
}

/** The module as the app's JavaScript reaches it through Expo. */
fun driftFiles(context: Context?) = DriftFilesModule().apply { appContext = AppContext(context) }.definition()

/** Signs in through the module to a new home folder on the server, and returns that folder. */
fun signIn(context: Context): File {
    val home = DavServer.home()
    check(driftFiles(context).call("setAccount", DavServer.url(home), DavServer.user, DavServer.password) == "")
    return home
}

/** The URIs that the app told the system of, in order, as the picker's observers see them. */
@Suppress("DEPRECATION")
fun notified(context: Context): List<Uri> = shadowOf(context.contentResolver).notifiedUris.map { it.uri }
