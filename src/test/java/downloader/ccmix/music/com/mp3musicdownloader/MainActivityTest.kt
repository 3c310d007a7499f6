/*
 * Runs MainActivity under Robolectric against a Python server that is started once for the class
 * and waited on until it accepts connections. Each test gets a freshly set-up activity and drives
 * it through the search and download helpers. waitFor pumps the main looper until background work
 * reports back. Analytics hits are read from the live list of the application's tracker. Ads,
 * toasts, dialogs, downloads and permission prompts are checked through Robolectric shadows, and a
 * permission prompt that a test leaves open is answered in the @After hook.
 */
package downloader.ccmix.music.com.mp3musicdownloader

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import com.facebook.ads.AdView
import com.karumi.dexter.DexterActivity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.piwik.sdk.extra.PiwikApplication
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Timer
import kotlin.concurrent.timerTask

/** The app's ccmixter.org requests reach the stand-in server that this class starts, through the proxy that surefire sets. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        private lateinit var server: Process

        @BeforeClass @JvmStatic
        fun startServer() {
            // The server binds the proxy port itself, so plain HTTP requests that the app sends
            // through that proxy arrive at it.
            val port = System.getProperty("http.proxyPort")
            server = ProcessBuilder("python3", "stubs/ccmixter/server.py", port).inheritIO().start()
            val end = System.currentTimeMillis() + 10000
            // Polls with a throwaway TCP connection every 50 ms; the loop ends at the first
            // connection that succeeds, and the assertion fails the setup if the process has died
            // or 10 seconds have passed.
            while (runCatching { Socket("127.0.0.1", port.toInt()).close() }.isFailure) {
                assertTrue("server did not start", server.isAlive && System.currentTimeMillis() < end)
                Thread.sleep(50)
            }
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.destroy()
    }

    /**
     * JUnit builds a new test instance for each test, so every test starts from its own created,
     * started and resumed activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * This is the tracker's own list, so hits made later in a test show up here.
     */
    private val hits = (activity.application as PiwikApplication).tracker.hits
    private val list = activity.findViewById<ListView>(R.id.sv)
    private val progressBar = activity.findViewById<View>(R.id.progressBar)

    /**
     * Checks the condition, sleeps 20 ms so background work can advance, then idles the main
     * looper so posted callbacks run; it fails after 20 seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun search(query: String, submit: () -> Unit = { activity.findViewById<View>(R.id.ib_search).performClick() }): List<String> {
        activity.findViewById<EditText>(R.id.et_search).setText(query)
        // The adapter is compared by identity, so the wait ends on the new adapter even when the
        // new results match the old ones.
        val before = list.adapter
        submit()
        assertEquals(View.VISIBLE, progressBar.visibility)
        waitFor { list.adapter !== before }
        assertEquals(View.GONE, progressBar.visibility)
        return (0 until list.count).map { (list.getItemAtPosition(it) as MainActivity.FileData).getTitle() }
    }

    private fun download(row: Int) {
        list.performItemClick(list.adapter.getView(row, null, list), row, 0)
        assertEquals(View.VISIBLE, progressBar.visibility)
        waitFor { progressBar.visibility == View.GONE }
    }

    /** Opens the DexterActivity that the start asked for, grants what it requests (so that Dexter takes a new request) and returns that. */
    private fun answerPermissionRequest(): List<String> {
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(DexterActivity::class.java.name, intent.component!!.className)
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, intent).setup().get()
        waitFor { shadowOf(dexter).lastRequestedPermission != null }
        val request = shadowOf(dexter).lastRequestedPermission
        // Cleared so that the @After hook does not see a leftover intent and answer a second time.
        shadowOf(activity.application).clearNextStartedActivities()
        // An all-zero result array means PERMISSION_GRANTED for every requested permission.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        return request.requestedPermissions.toList()
    }

    @After
    fun answerPendingPermissionRequest() {
        if (shadowOf(activity.application).peekNextStartedActivity() != null) answerPermissionRequest()
    }

    @Test
    fun startShowsTheScreenTracksTheDownloadAndAsksForPermissions() {
        // The download hit is tracked before the screen hit, so hits[1] is the screen.
        assertEquals(listOf("download", "screen"), hits.map { it["type"] })
        assertEquals("MainActivity", hits[1]["title"])
        assertEquals(View.GONE, progressBar.visibility)
        assertEquals(setOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET), answerPermissionRequest().toSet())
    }

    @Test
    fun adsShowTheBannerAndTheInterstitialUntilItIsClosed() {
        assertTrue(activity.findViewById<LinearLayout>(R.id.fbview).getChildAt(0) is AdView)
        val interstitial = ShadowDialog.getLatestDialog()
        assertTrue(interstitial.isShowing)
        assertFalse(activity.isAdDismissed())
        // Child 0 of the dialog's content is the close button; idling runs the dismiss listener
        // that marks the ad dismissed.
        interstitial.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isAdDismissed())

        // Read by reflection because the field is private; a cancelled Timer throws
        // IllegalStateException on schedule, so the check proves that destroy cancelled it.
        val timer = MainActivity::class.java.getDeclaredField("refreshTimer").apply { isAccessible = true }.get(activity) as Timer
        controller.destroy()
        assertThrows(IllegalStateException::class.java) { timer.schedule(timerTask {}, 1) }
    }

    @Test
    fun searchListsTheDecodedTitlesOfEachNewSearch() {
        assertEquals(listOf("Rock&Roll Dreams", "Sunset Drive"), search("rock&roll sunset"))
        // The event's action is the query exactly as typed.
        assertEquals(mapOf("type" to "event", "category" to "search", "action" to "rock&roll sunset"), hits.last())

        val editText = activity.findViewById<EditText>(R.id.et_search)
        assertEquals(listOf("Quiet Morning"), search("quiet") { editText.onEditorAction(EditorInfo.IME_ACTION_GO) })

        val tracked = hits.size
        // An empty query shows no progress bar and tracks no hit.
        editText.setText("")
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(View.GONE, progressBar.visibility)
        assertEquals(tracked, hits.size)

        // Port 0 picks a free port; the page answers 200 with a bare Error page, and a length of 0
        // sends it chunked.
        val errorPage = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        errorPage.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { b -> b.write("<html>Error</html>".toByteArray()) } }
        errorPage.start()
        // setProperty returns the old port, which is restored afterwards so that later searches
        // reach the Python server again.
        val port = System.setProperty("http.proxyPort", "${errorPage.address.port}")
        editText.setText("error")
        editText.onEditorAction(EditorInfo.IME_ACTION_GO)
        waitFor { progressBar.visibility == View.GONE }
        System.setProperty("http.proxyPort", port)
        errorPage.stop(0)
        assertEquals("Search failed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadEnqueuesTheMp3UnderTheCutTitleAndSkipsAPageWithoutLink() {
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        search("day/night")
        download(0)
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse("http://ccmixter.org/content/nightowl/day_night_cycle.mp3"), request.uri)
        // The name is 64 characters of title, with no slash, followed by .mp3.
        val name = "Day_Night Cycle (Extended Ambient Remix for Late Evening Listeni.mp3"
        assertEquals(Uri.fromFile(File(File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS), name)),
                request.destination)
        assertEquals("Start Download: $name", ShadowToast.getTextOfLatestToast())

        search("quiet")
        download(0)
        (list.getItemAtPosition(0) as MainActivity.FileData).setUrl("http://ccmixter.org/files/nobody/1")
        download(0)
        // Neither download after the second search enqueued anything, so the count is still the
        // one request from the first search.
        assertEquals(1, downloads.requestCount)
    }
}
