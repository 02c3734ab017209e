package com.priralio.yangchentuner

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewAssetLoader

import org.json.JSONObject

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : ComponentActivity() {

    // Holds an in-flight WebView permission request (from a getUserMedia call) while we wait
    // for the user to respond to the Android-level RECORD_AUDIO runtime permission prompt.
    private var pendingPermissionRequest: PermissionRequest? = null

    // Holds an in-flight recording-save request while we wait for the user to respond to the
    // legacy (pre-Android-10) WRITE_EXTERNAL_STORAGE runtime permission prompt.
    private var pendingSave: PendingSave? = null

    private lateinit var webView: WebView

    /**
     * Launchers are registered as properties, so registration happens before the activity is
     * started, which registerForActivityResult requires.
     */
    private val micPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val req = pendingPermissionRequest
            // Cleared before anything else, so a stale request is never granted or denied twice if
            // the launcher fires again.
            pendingPermissionRequest = null
            if (req == null) return@registerForActivityResult
            if (granted) {
                // Grant exactly what the web page originally asked for — its request.resources
                // is the authoritative list (e.g. just "android.webkit.resource.AUDIO_CAPTURE",
                // not video too). Never grant more than the page actually requested.
                req.grant(req.resources)
            } else {
                req.deny()
            }
        }

    // Legacy (pre-Android-10) path only — scoped storage (Android 10+) doesn't need a runtime
    // permission at all when writing via MediaStore the way we do below.
    private val storagePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val pending = pendingSave
            // Cleared first so the same bytes can never be written twice. The pending entry holds
            // the whole decoded recording until the user answers.
            pendingSave = null
            if (pending == null) return@registerForActivityResult
            if (granted) {
                writeLegacyFile(pending.bytes, pending.filename, pending.mimeType)
            } else {
                Toast.makeText(
                    this,
                    "Storage permission denied — can't save the recording",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        webView = WebView(this)
        setContentView(webView)
        hideSystemBars()

        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? = assetLoader.shouldInterceptRequest(request.url)

            /**
             * Links to the bundled pages are left to the WebView itself (returns false). Anything
             * else (other web pages, `mailto:`, `tel:`) is handed off to whatever external app the
             * OS has for it, so no remote page gets the native bridge; if there is none, a short
             * toast is shown instead of crashing.
             */
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                // Lower-cased so "HTTPS:" links to the bundled pages stay in the WebView too. A URL
                // with no scheme is handed to an external app.
                val scheme = url.scheme?.lowercase()
                if (scheme == "https" && url.host == "appassets.androidplatform.net") {
                    return false
                }
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, url))
                } catch (e: Exception) {
                    Log.w(TAG, "No app found to handle $url", e)
                    Toast.makeText(this@MainActivity, "No app found to open this link", Toast.LENGTH_SHORT).show()
                }
                // True keeps the WebView on the current page, even when no app could open the
                // link.
                return true
            }
        }

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Lets pages start audio without a tap first.
        webView.settings.mediaPlaybackRequiresUserGesture = false

        // Required for getUserMedia() microphone input, which is denied by default in a
        // WebView. The page's request is only granted once the app itself holds
        // RECORD_AUDIO; otherwise the outcome of the runtime prompt is handled by
        // micPermissionLauncher above.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Pages asking for anything without audio capture, such as camera only, are
                // refused here without a prompt.
                val wantsAudio = request.resources.any { it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }
                if (!wantsAudio) {
                    request.deny()
                    return
                }
                val alreadyGranted = ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
                if (alreadyGranted) {
                    request.grant(request.resources)
                } else {
                    // Only one request is held at a time, and a later one replaces it. The
                    // replaced one is denied so its page's media call doesn't wait forever.
                    pendingPermissionRequest?.deny()
                    pendingPermissionRequest = request
                    runOnUiThread {
                        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
            }
        }

        // Exposes native activation and recording-saving to the bundled pages as
        // window.AndroidYangchen.
        webView.addJavascriptInterface(NativeBridge(), "AndroidYangchen")

        // An activated device opens straight into the tuner. Otherwise it opens the key entry
        // page.
        val startPage = if (License.isActivated(this)) "yangchen-tuner.html" else "activation.html"
        webView.loadUrl("https://appassets.androidplatform.net/assets/$startPage")

        checkRevocationInBackground()
    }

    override fun onResume() {
        super.onResume()
        // Re-check revocation every time the app comes back to the foreground (not just once
        // at launch) so a seller's *new* revocation reaches an already-installed app too.
        checkRevocationInBackground()
    }

    /**
     * Shows a long toast from any thread (JS bridge calls don't run on the UI thread), always
     * posting back to the UI thread first.
     */
    private fun toast(message: String) {
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
    }

    /**
     * Scoped-storage (Android 10+) save path: no runtime permission needed. Writes into
     * Download/YangchenTuner/ through the MediaStore.Downloads collection. IS_PENDING is set
     * while writing so nothing else sees a half-written file, then cleared once the stream is
     * closed and the file is fully on disk.
     */
    private fun writeViaMediaStore(bytes: ByteArray, filename: String, mimeType: String) {
        // Declared outside the try so the catch can delete a row that was inserted before the
        // failure.
        var uri: Uri? = null
        try {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, filename)
                // Intentionally generic; the extension of the filename still tells what format
                // the file really is.
                put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream")
                put(
                    MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/YangchenTuner/"
                )
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            // VOLUME_EXTERNAL_PRIMARY exists only from Android 10, and this method is called only
            // under the Q check in saveRecording.
            val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            uri = contentResolver.insert(collection, values)
            if (uri == null) {
                Log.e(TAG, "writeViaMediaStore: contentResolver.insert() returned null")
                toast("Couldn't save recording (device refused to create the file)")
                return
            }

            // openOutputStream() may return null; throwing here routes it into the catch block
            // below, which removes the half-created entry and tells the user.
            val out = contentResolver.openOutputStream(uri)
                ?: throw IOException("openOutputStream returned null for $uri")
            out.use { it.write(bytes) }

            // The earlier name, path and type are dropped so the update changes only IS_PENDING.
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            contentResolver.update(uri, values, null, null)

            toast("Saved to Download/YangchenTuner")
        } catch (e: Exception) {
            Log.e(TAG, "writeViaMediaStore failed", e)
            // Clean up the half-created row rather than leaving a permanent ghost file behind.
            uri?.let { orphan ->
                try {
                    contentResolver.delete(orphan, null, null)
                } catch (_: Exception) {
                }
            }
            // Surface the real cause so a failure is diagnosable straight from the phone.
            toast("Couldn't save recording (${e.javaClass.simpleName}: ${e.message})")
        }
    }

    // Legacy (pre-Android-10) direct file write into the public Downloads directory, used
    // only once WRITE_EXTERNAL_STORAGE has been granted.
    private fun writeLegacyFile(bytes: ByteArray, filename: String, mimeType: String) {
        try {
            val dir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "YangchenTuner"
            )
            if (!dir.exists() && !dir.mkdirs()) {
                throw IOException("could not create directory $dir")
            }
            val file = File(dir, filename)
            // An existing file with the same name is overwritten.
            FileOutputStream(file).use { it.write(bytes) }
            // Without the scan, the new file would not show up in Downloads or other media apps
            // until the next system scan.
            MediaScannerConnection.scanFile(
                this, arrayOf(file.absolutePath), arrayOf(mimeType), null
            )
            toast("Saved to Download/YangchenTuner")
        } catch (e: Exception) {
            Log.e(TAG, "writeLegacyFile failed", e)
            toast("Couldn't save recording (${e.javaClass.simpleName}: ${e.message})")
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // System bars come back after focus is lost, for example under a permission dialog, so
        // they are hidden again whenever focus returns.
        if (hasFocus) hideSystemBars()
    }

    /**
     * Best-effort license-revocation check on a worker thread. Fetches the list of revoked
     * device IDs and, if this device is on it, deactivates the license and returns to the
     * activation screen. Any failure is only logged.
     */
    private fun checkRevocationInBackground() {
        // With no activation there is nothing to revoke, so no request is made.
        if (!License.isActivated(this)) return
        // The ID is read on the calling thread before the worker starts, so the background code
        // never calls License itself until it is back on the UI thread.
        val deviceId = License.getOrCreateDeviceId(this)
        Thread {
            try {
                val conn = URL(REVOCATION_CHECK_URL).openConnection() as HttpURLConnection
                // Connect and read each wait up to 4000 ms, so an unreachable server ties up this
                // worker thread for about 8 s at most before the catch logs it.
                conn.connectTimeout = 4000
                conn.readTimeout = 4000
                conn.requestMethod = "GET"
                try {
                    // Any status other than 200 is ignored without an exception, so the activation
                    // stays in place.
                    if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                        val body = conn.inputStream.bufferedReader().use { it.readText() }
                        // optJSONArray gives null when "revoked" is missing or not an array. That
                        // is treated like an empty list and leaves the activation alone. A body
                        // that is not JSON throws and lands in the outer catch.
                        val revoked = JSONObject(body).optJSONArray("revoked")
                        if (revoked != null) {
                            val normalizedMine = deviceId.trim().uppercase()
                            var isRevoked = false
                            for (i in 0 until revoked.length()) {
                                // Both sides are trimmed and upper-cased, so a list entry "
                                // ab12-cd " matches a stored ID "AB12-CD". Entries that are not
                                // strings give "" from optString.
                                if (revoked.optString(i).trim().uppercase() == normalizedMine) {
                                    isRevoked = true
                                    break
                                }
                            }
                            if (isRevoked) {
                                runOnUiThread {
                                    // Re-checked on the UI thread because a deactivation may
                                    // already have happened while the request was in flight. At
                                    // launch, onCreate and onResume each start a check, so two
                                    // results can arrive, and only the first one deactivates and
                                    // reloads.
                                    if (License.isActivated(this)) {
                                        License.deactivate(this)
                                        webView.loadUrl("https://appassets.androidplatform.net/assets/activation.html")
                                        Toast.makeText(
                                            this,
                                            "This device's activation was revoked by the seller",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // No connectivity, server unreachable, etc. — a failed check never removes
                // the activation.
                Log.d(TAG, "Revocation check skipped: ${e.javaClass.simpleName}: ${e.message}")
            }
        }.start()
    }

    private fun hideSystemBars() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // Bars swiped into view hide again by themselves instead of staying visible.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun onDestroy() {
        // The WebView is destroyed before super so it is torn down while the activity is still
        // valid.
        webView.destroy()
        super.onDestroy()
    }

    /**
     * JavaScript bridge used by the bundled pages (activation.html / yangchen-tuner.html).
     */
    private inner class NativeBridge {
        @JavascriptInterface
        fun getDeviceId(): String = License.getOrCreateDeviceId(this@MainActivity)

        @JavascriptInterface
        fun activateLicense(enteredKey: String): Boolean {
            // This runs on the JS bridge thread. The result returns to the page at once, while the
            // page switch is posted to the UI thread.
            val ok = License.activate(this@MainActivity, enteredKey)
            if (ok) {
                runOnUiThread {
                    webView.loadUrl("https://appassets.androidplatform.net/assets/yangchen-tuner.html")
                }
            }
            return ok
        }

        /**
         * Wipes the stored activation (see License.deactivate) and returns the app to the
         * activation screen, ready to enter a new key.
         */
        @JavascriptInterface
        fun deactivateDevice() {
            License.deactivate(this@MainActivity)
            runOnUiThread {
                webView.loadUrl("https://appassets.androidplatform.net/assets/activation.html")
            }
        }

        // Saves a base64-encoded recording to the public Download/YangchenTuner/ folder: on
        // Android 10+ through MediaStore.Downloads, below Android 10 by a direct file write
        // guarded by the WRITE_EXTERNAL_STORAGE runtime permission (see
        // storagePermissionLauncher).
        @JavascriptInterface
        fun saveRecording(base64Data: String, filename: String, mimeType: String) {
            // A malformed payload is reported to the user instead of throwing out of the
            // bridge call.
            val bytes: ByteArray
            try {
                // DEFAULT tolerates line breaks in the input. Bad padding or illegal characters
                // throw IllegalArgumentException.
                bytes = Base64.decode(base64Data, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "saveRecording: bad base64 payload", e)
                toast("Couldn't save recording (bad audio data: ${e.message})")
                return
            }

            // This catches anything the writers or the launcher throw, so no exception leaves the
            // JS bridge call.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    writeViaMediaStore(bytes, filename, mimeType)
                } else {
                    val granted = ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                    if (granted) {
                        writeLegacyFile(bytes, filename, mimeType)
                    } else {
                        // Only one save waits at a time, and a second save before the prompt is
                        // answered replaces this one.
                        pendingSave = PendingSave(bytes, filename, mimeType)
                        runOnUiThread {
                            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "saveRecording: unexpected failure", e)
                toast("Couldn't save recording (${e.javaClass.simpleName}: ${e.message})")
            }
        }
    }

    private data class PendingSave(
        val bytes: ByteArray,
        val filename: String,
        val mimeType: String
    )

    companion object {
        private const val TAG = "YangchenTuner"
        private const val REVOCATION_CHECK_URL =
            "https://license-check.example/api/revoked"
    }
}
