/*
 * Runs ObjectDownloader against a local HTTP server and a temporary folder. Each test starts with
 * external storage mounted and a connected Wi-Fi network shadowed. The server serves a fixed
 * 1000-byte video, starts at the offset in a Range header and records each Range it sees;
 * /missing.mp4 answers 404. Video downloads into video.tmp and renames it to video.mp4, so tests
 * read cache for the bytes and ranges for how they were requested. download() idles the main
 * looper until the state callback fires or ten seconds pass.
 */
package com.weibo.cd.base.network.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.weibo.cd.base.BaseApplication
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class ObjectDownloaderTest {
    @get:Rule
    val dir = TemporaryFolder()
    /**
     * Byte i is i % 251, so a wrong offset shows up in the byte comparison; for example, byte 300
     * is 49.
     */
    private val video = ByteArray(1000) { (it % 251).toByte() }
    /**
     * Appended on the server's handler thread and read by the test after the download has
     * reported.
     */
    private val ranges = mutableListOf<String>()

    // serves the video, from the start of a "Range: bytes=N-" request when there is one
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/missing.mp4") { ex ->
            ex.sendResponseHeaders(404, 9)
            ex.responseBody.use { it.write("not found".toByteArray()) }
        }
        createContext("/video.mp4") { ex ->
            val range = ex.requestHeaders.getFirst("Range") ?: "bytes=0-"
            ranges.add(range)
            // Only the "bytes=N-" form is parsed: "bytes=300-" gives 300, and a missing header
            // counts as 0.
            val from = range.removePrefix("bytes=").removeSuffix("-").toInt()
            // For 300 this sends Content-Range bytes 300-999/1000 with status 206 and 700 bytes;
            // offset 0 gives 200 and all 1000 bytes.
            if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${video.size - 1}/${video.size}")
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (video.size - from).toLong())
            ex.responseBody.use { it.write(video, from, video.size - from) }
        }
        start()
    }
    /**
     * Properties initialise in declaration order, so server is already bound and its port is known
     * here.
     */
    private val url = "http://127.0.0.1:${server.address.port}/video.mp4"

    /**
     * haveCache and saveTmp2Cache touch only these two files, so moving into the cache is a rename
     * inside the temporary folder.
     */
    class Video(private val url: String, dir: File) : IDownloadable {
        val tmp = File(dir, "video.tmp")
        val cache = File(dir, "video.mp4")
        override fun getDownloadUrl() = url
        override fun getTmpPath(): String = tmp.path
        override fun haveCache() = cache.exists()
        override fun saveTmp2Cache() = tmp.renameTo(cache)
    }

    @Before
    fun freeSpaceOnWifi() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Registers the external storage directory with all 1000 of its blocks free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000)
        network(ConnectivityManager.TYPE_WIFI)
    }

    private fun network(type: Int) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A connected, available network of the given type with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true))
    }

    @After
    fun stop() = server.stop(0)

    private fun download(item: Video, wifiOnly: Boolean = true): Int {
        // -1 means no callback yet.
        var state = -1
        // The callback's second argument is the state; only the last value seen before the loop
        // ends is returned.
        ObjectDownloader(RuntimeEnvironment.getApplication()).apply { setWifiOnly(wifiOnly) }.enqueue(item) { _, s -> state = s }
        val deadline = System.currentTimeMillis() + 10_000
        while (state == -1 && System.currentTimeMillis() < deadline) {
            // Robolectric's main looper runs posted callbacks only when idled, so the loop idles
            // it between short sleeps while other threads do the download.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Still -1 if nothing was reported within ten seconds.
        return state
    }

    @Test
    fun downloadsIntoCache() {
        val item = Video(url, dir.root)
        assertEquals(2, download(item))
        assertArrayEquals(video, item.cache.readBytes())
        // A single request from offset 0 shows that no resume was attempted.
        assertEquals(listOf("bytes=0-"), ranges)
    }

    @Test
    fun resumesFromPartFile() {
        val item = Video(url, dir.root)
        // A 300-byte part file holding the video's real first bytes; the test expects a request
        // for bytes=300- and the remaining 700 appended.
        item.tmp.writeBytes(video.copyOf(300))
        assertEquals(2, download(item))
        assertEquals(listOf("bytes=300-"), ranges)
        assertArrayEquals(video, item.cache.readBytes())
    }

    @Test
    fun failsWhenServerIsUnreachable() {
        // The socket is bound to a free port and closed at once, so nothing listens there and the
        // connection is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val item = Video("http://127.0.0.1:$closedPort/video.mp4", dir.root)
        assertEquals(3, download(item))
        assertFalse(item.cache.exists())
    }

    @Test
    fun anErrorPageIsNotKeptAsTheVideo() {
        // The 404 body must not be renamed into the cache.
        val item = Video("http://127.0.0.1:${server.address.port}/missing.mp4", dir.root)
        assertEquals(3, download(item))
        assertFalse(item.cache.exists())
    }

    @Test
    fun onMobileDataOnlyAJobAllowedOffWifiDownloads() {
        network(ConnectivityManager.TYPE_MOBILE)
        val waiting = Video(url, dir.root)
        // Uses the default Wi-Fi-only setting; on mobile data this job must not reach the server.
        ObjectDownloader(RuntimeEnvironment.getApplication()).enqueue(waiting) { _, _ -> }
        // Gives a background start time to happen before checking that the server saw no request.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), ranges)
        assertFalse(waiting.cache.exists())

        // Same folder as the waiting item, so both share video.tmp and video.mp4.
        val allowed = Video(url, dir.root)
        assertEquals(2, download(allowed, wifiOnly = false))
        assertTrue(allowed.cache.exists())
    }
}
