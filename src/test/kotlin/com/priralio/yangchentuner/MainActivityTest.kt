/*
 * Robolectric tests that drive MainActivity's WebView the way its pages would: through the
 * JavaScript bridge, the WebViewClient and the WebChromeClient. They then check which page loaded,
 * what the bridge returned, what was written through the content resolver and which activities
 * were started. JUnit builds a new instance for each test, so every test starts with its own
 * freshly set-up activity. The helpers fetch the bridge object from the WebView's shadow and call
 * its private methods by reflection. Work posted to the main looper, such as toasts and page
 * loads, appears only after the looper is idled, so tests idle it before asserting.
 */
package com.priralio.yangchentuner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Built in a property initializer, so each test gets its own activity; webView below reads it,
     * so this declaration must stay first.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = webViewOf(activity)

    /**
     * Assumes the WebView is the first child of the content view; the cast throws if the layout
     * puts anything else there.
     */
    private fun webViewOf(activity: MainActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    // The bridge is a private inner class, so its methods are called as the WebView would.
    private fun bridge(view: WebView, method: String, vararg args: Any?): Any? {
        val bridge = shadowOf(view).getJavascriptInterface("AndroidYangchen")
        // Methods are matched by name only, so if there are overloads the first one declared wins;
        // isAccessible is needed because the class is private.
        return bridge.javaClass.declaredMethods.first { it.name == method }
            .apply { isAccessible = true }.invoke(bridge, *args)
    }

    private fun bridge(method: String, vararg args: Any?) = bridge(webView, method, *args)

    private fun latestToast(): String? {
        // The toast is read only after pending main-looper work has run, so a toast posted from a
        // bridge call is already counted.
        ShadowLooper.idleMainLooper()
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Only the URL matters to the code under test; the other answers are fixed values of a plain
     * top-level GET.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Records how the chrome client answers a request: granted still null and denied still false
     * means the request is unanswered.
     */
    private class PageRequest(private vararg val wanted: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(ASSETS)
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun freshDeviceStartsOnActivationPageWithBridge() {
        // With no activation stored, startup loads the activation page.
        assertEquals("$ASSETS/activation.html", shadowOf(webView).lastLoadedUrl)
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidYangchen"))
    }

    @Test
    fun bothPagesAreServedFromAssets() {
        // Each page is paired with a bridge call its HTML must contain, which shows that the
        // served body is the real page and not an empty placeholder.
        for ((page, call) in listOf("activation.html" to "activateLicense", "yangchen-tuner.html" to "saveRecording")) {
            val response = webView.webViewClient.shouldInterceptRequest(webView, request("$ASSETS/$page"))!!
            assertEquals("text/html", response.mimeType)
            assertTrue(page, response.data.bufferedReader().readText().contains("AndroidYangchen.$call("))
        }
    }

    @Test
    fun deviceIdStaysAndWrongOrEmptyKeysAreRefused() {
        val id = bridge("getDeviceId") as String
        // The id has two groups of eight uppercase hex digits, for example 0123ABCD-89EF4567.
        assertTrue(id, id.matches(Regex("[0-9A-F]{8}-[0-9A-F]{8}")))
        assertEquals(id, bridge("getDeviceId"))
        // A second activity in the same test application returns the same id, so the id is stored
        // and not generated again on each launch.
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(id, bridge(webViewOf(restarted), "getDeviceId"))

        for (key in listOf("0000-0000", "")) {
            assertEquals(false, bridge("activateLicense", key))
        }
        // Running posted work first means a navigation queued by a refused key would show up in
        // the checks below.
        ShadowLooper.idleMainLooper()
        assertFalse(License.isActivated(activity))
        assertEquals("$ASSETS/activation.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun deactivateReturnsToActivationPage() {
        // Starting on the tuner page makes the check below prove that an actual navigation back
        // took place.
        webView.loadUrl("$ASSETS/yangchen-tuner.html")
        bridge("deactivateDevice")
        ShadowLooper.idleMainLooper()
        assertFalse(License.isActivated(activity))
        assertEquals("$ASSETS/activation.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun recordingIsSavedToDownloadsThroughMediaStore() {
        val resolver = shadowOf(activity.contentResolver)
        val out = ByteArrayOutputStream()
        // Bytes written to the URI that the first Downloads insert is expected to return are
        // captured in out.
        resolver.registerOutputStream(Uri.parse("content://media/external_primary/downloads/1"), out)
        // Includes a zero byte and bytes above 0x7F to check that the Base64 round trip keeps
        // every byte.
        val bytes = byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte(), 0, 7)

        bridge("saveRecording", Base64.encodeToString(bytes, Base64.DEFAULT), "take.webm", "audio/webm")

        val inserted = resolver.insertStatements.single().contentValues
        assertEquals("take.webm", inserted.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals(
            Environment.DIRECTORY_DOWNLOADS + "/YangchenTuner/",
            inserted.getAsString(MediaStore.Downloads.RELATIVE_PATH)
        )
        assertArrayEquals(bytes, out.toByteArray())
        // Exactly one update, which sets IS_PENDING to 0 after the bytes are written.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Downloads.IS_PENDING))
        assertEquals("Saved to Download/YangchenTuner", latestToast())
    }

    @Test
    fun badRecordingDataShowsToastAndSavesNothing() {
        // The '=' in the middle makes the string fail to decode, so nothing may be inserted.
        bridge("saveRecording", "not=base64", "take.webm", "audio/webm")
        assertTrue(latestToast()!!.contains("bad audio data"))
        assertTrue(shadowOf(activity.contentResolver).insertStatements.isEmpty())
    }

    @Test
    fun microphoneIsGrantedOnlyForAudioWithRecordAudio() {
        val chrome = webView.webChromeClient!!
        val camera = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(camera)
        assertTrue(camera.denied)

        // Once RECORD_AUDIO is held, the audio request is granted without a prompt, and only the
        // one resource it asked for is granted.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val audio = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(audio)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), audio.granted)
    }

    @Test
    fun withoutRecordAudioThePromptsAnswerDecides() {
        val chrome = webView.webChromeClient!!
        // Each pass starts with RECORD_AUDIO not held, so a prompt is raised and the page request
        // stays pending until the answer arrives.
        for (answer in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            val audio = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
            chrome.onPermissionRequest(audio)
            val asked = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)
            assertTrue(audio.granted == null && !audio.denied)

            // The system answers the prompt as a result for the permission request it started.
            val prompt = shadowOf(activity).nextStartedActivityForResult.intent
            // Each name in the extras lines up with the entry at the same index in the results
            // array; here there is one of each.
            shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(answer)))
            assertEquals(answer == PackageManager.PERMISSION_DENIED, audio.denied)
            assertEquals(answer == PackageManager.PERMISSION_GRANTED, audio.granted != null)
        }
    }

    @Test
    fun ownPagesStayAndOtherLinksGoToOtherApps() {
        val client = webView.webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$ASSETS/yangchen-tuner.html")))
        // The scheme and host are matched without regard to case, so an uppercase form of the
        // assets origin still stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("HTTPS://appassets.androidplatform.net/assets/activation.html")))

        // A remote page would get the bridge, so it opens outside the app.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/")))
        // The remote link is handed to another app as an intent carrying the same URI.
        assertEquals(Uri.parse("https://example.org/"), shadowOf(activity).nextStartedActivity.data)

        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:owner@example.org")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("mailto:owner@example.org"), started.data)

        // From here on, starting an activity that no app resolves throws, which simulates a device
        // with no app for tel: links.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("No app found to open this link", latestToast())
    }

    companion object {
        /**
         * The origin under which the WebView serves the bundled pages; every expected page URL is
         * built from it.
         */
        const val ASSETS = "https://appassets.androidplatform.net/assets"
    }
}
