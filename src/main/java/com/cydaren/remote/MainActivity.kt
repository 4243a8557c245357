/*
 * Loads a configured HTTPS server in a full-screen landscape WebView, falling back to a built-in
 * address, and installs native bridges for voice, settings, language, payment, clipboard and
 * saving that are scoped to that server's origin. When the main frame fails, a native setup panel
 * with reopen and settings buttons replaces the WebView. Voice input records on the phone on a
 * background thread, using either an offline multilingual recognizer or a pooled streaming
 * recognizer, and posts results back to the main thread. An ever-increasing speechGeneration
 * counter ties each capture, deadline and JavaScript callback to one attempt, so work from an
 * older attempt is dropped. Unfinished transcripts are kept in SecretStore and offered to the page
 * as drafts until the page acknowledges their delivery id.
 */
package com.cydaren.remote

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.IOException
import java.util.UUID

import org.json.JSONObject
import org.json.JSONTokener

/**
 * Shell that loads the remote-control web app.
 * The stored URL must be HTTPS.
 */
class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var setup: LinearLayout
    private lateinit var microphone: Button
    private lateinit var connectionMessage: TextView
    /**
     * Scheme plus authority of the last opened server. Navigation and script-injection checks
     * compare against it, and it stays null until openServer succeeds, so those checks reject
     * every URL before then.
     */
    private var serverOrigin: Uri? = null
    /**
     * URL last passed to loadUrl; onStart compares it with the stored preference to notice an
     * address changed elsewhere.
     */
    private var loadedServerUrl = ""
    /**
     * Set only when the save bridge's install returned true; the page learns whether it exists
     * through cydarenNativeSaveAvailable.
     */
    private var saveBridge: NativeSaveBridge? = null
    /**
     * Pending WebView file-chooser callback. Every path that replaces or drops it first delivers
     * null, so the page's chooser request is always answered.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var speechBusy = false; @Volatile private var speechGeneration = 0L
    /**
     * Capture id returned by cydarenNativeSpeechBegin; reused as the delivery id when it passes
     * NativeVoiceBridge.isDeliveryId.
     */
    private var speechCaptureId: String? = null
    /**
     * foregroundVisible is true between onStart and onStop. pageFailed is set by
     * showConnectionFailure and cleared on page start and in openServer.
     */
    private var foregroundVisible = false; private var pageFailed = false
    /**
     * True only when the script injected in onPageFinished reported that the page enabled its own
     * voice control.
     */
    private var nativeVoicePageReady = false
    /**
     * Once true, no further evaluateJavascript or destroy calls are made on the WebView.
     */
    private var webViewDestroyed = false
    private var settingsBridgeAvailable = false
    private var voiceBridgeAvailable = false
    /**
     * Set when the voice-model install activity returned RESULT_OK; cleared once voice resumes or
     * the model turns out to be missing.
     */
    private var resumeVoiceAfterModelInstall = false
    /**
     * Request codes that onActivityResult uses to route results; VOICE_MODEL_REQUEST_CODE lives in
     * the companion object instead.
     */
    private val audioRequest = 1001
    private val fileRequest = 1002
    private val saveRequest = 1003
    private val settingsRequest = 1004
    /**
     * Returns whichever of the two strings UiLanguage.text picks for this context.
     */
    private fun tr(chinese: String, english: String) = UiLanguage.text(this, chinese, english)

    /**
     * Main-looper handler; the capture thread posts every UI and state update through it, so those
     * updates run on the main thread.
     */
    private val speechHandler = Handler(Looper.getMainLooper())
    /**
     * Adapts SpeechTiming's scheduler to the main handler, so both deadline callbacks run on the
     * main thread and removal uses removeCallbacks.
     */
    private val speechTiming = SpeechTiming(object : SpeechDeadline.Scheduler {
        override fun post(task: Runnable, delayMs: Long) {
            speechHandler.postDelayed(task, delayMs)
        }

        override fun remove(task: Runnable) {
            speechHandler.removeCallbacks(task)
        }
    })
    /**
     * Main-thread copy of the latest recognized text; it is written only from runnables posted by
     * the capture thread.
     */
    private var partialSpeech = ""
    /**
     * Written directly by the capture thread and capped at 4000 characters;
     * preserveInterruptedSpeech falls back to it when partialSpeech is still blank.
     */
    @Volatile private var latestLocalSpeech = ""
    /**
     * Generation of the capture that owns localSpeechThread, so a finishing thread clears the
     * reference only if no newer capture took over.
     */
    private var localSpeechCaptureGeneration = 0L
    /**
     * Thread of the current or last capture; startVoice refuses to start another while it is still
     * alive.
     */
    @Volatile private var localSpeechThread: Thread? = null
    /**
     * Stop flag polled by the streaming loop and by the multilingual recognizer's stop predicate.
     */
    @Volatile private var stopLocalSpeech = false

    /**
     * Arms two callbacks in SpeechTiming: the first reports a speech timeout and the second
     * finishes recognition. Each one is ignored if the generation has moved on, speech is no
     * longer busy or the WebView is gone. beginRecognition passes localModel = true, so the third
     * argument is 30,000 ms there.
     */
    private fun startSpeechTiming(generation: Long, localModel: Boolean = false) {
        speechTiming.start(
            {
                if (generation == speechGeneration && speechBusy && !webViewDestroyed) {
                    onSpeechFailure(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
                }
            },
            {
                if (generation == speechGeneration && speechBusy && !webViewDestroyed) {
                    finishRecognition()
                }
            },
            if (localModel) 30_000L else 10_000L
        )
    }

    /**
     * Builds the whole view tree in code. The theme is set before super.onCreate so that it
     * applies to the window that is created.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(android.R.style.Theme_Material_NoActionBar)
        super.onCreate(savedInstanceState)
        // Locks to landscape, keeps the screen on and hides the system bars in sticky immersive
        // mode.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN

        val root = FrameLayout(this)
        root.setBackgroundColor(Color.rgb(12, 21, 38))
        // Starts hidden until openServer shows it. JavaScript and DOM storage are on; file and
        // content access, mixed content and remote debugging are off.
        webView = WebView(this).apply { visibility = View.GONE }
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        WebView.setWebContentsDebuggingEnabled(false)
        webView.webViewClient = object : WebViewClient() {
            // Any navigation invalidates the running voice attempt. Bumping the generation turns
            // its pending callbacks into no-ops, the stop flag ends the capture loop, and leftover
            // text is saved as a draft and the page's speech is paused.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                pageFailed = false
                nativeVoicePageReady = false
                speechGeneration++
                speechBusy = false
                cancelLocalRecognition()
                cancelSpeechTiming()
                setSpeechLabel("🎙 语音输入")
                preserveInterruptedSpeech()
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                val origin = serverOrigin
                val same = origin != null && uri.scheme == origin.scheme && uri.host == origin.host &&
                    (if (uri.port >= 0) uri.port else 443) == (if (origin.port >= 0) origin.port else 443)
                if (same) return false
                // When no app handles the link, a toast is shown and the WebView still stays on
                // the current page.
                try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: ActivityNotFoundException) {
                    Toast.makeText(this@MainActivity, tr("没有可打开此链接的应用", "No app can open this link"), Toast.LENGTH_SHORT).show()
                }
                return true
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures swap to the setup panel; failed subresources leave the
                // page in place.
                if (request.isForMainFrame) {
                    showConnectionFailure(tr(
                        "服务暂时无法打开，请检查网络后重试",
                        "Cannot open the service. Check your network and try again."
                    ))
                }
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                response: WebResourceResponse
            ) {
                // The HTTP status is shown in the message, for example "The server is unavailable
                // (503)".
                if (request.isForMainFrame) {
                    val status = response.statusCode
                    showConnectionFailure(tr(
                        "服务器暂时无法打开（$status），请稍后重试",
                        "The server is unavailable ($status). Try again shortly."
                    ))
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                // If a failure was already shown for this load, nothing is injected.
                if (pageFailed) return
                // Injects only while the setup panel is hidden and both the finished URL and the
                // WebView's current URL match the trusted origin.
                if (setup.visibility != View.VISIBLE && isTrustedServerUrl(url) &&
                    isTrustedServerUrl(view.url)) {
                    publishNativeVisibility()
                    syncNativeLanguageChoice()
                    // The script sets flags on window, enables native settings when that bridge
                    // was installed, and returns true only if the voice bridge is installed and
                    // the page's enable function returned a truthy value. It also hides the page's
                    // #mic element when voice is not ready.
                    view.evaluateJavascript(
                        "window.cydarenNativeApp=true;" +
                            "window.cydarenNativeSaveAvailable=${saveBridge != null};" +
                            "if($settingsBridgeAvailable)window.cydarenEnableNativeSettings?.();" +
                        "(function(){var ready=$voiceBridgeAvailable && !!window.cydarenEnableNativeVoice?.();" +
                        "var mic=document.getElementById('mic');if(mic)mic.style.display=ready?'':'none';return ready;})()"
                    ) { result ->
                        nativeVoicePageReady = result == "true"
                        // The native microphone button is a fallback: it shows only when the page
                        // reports that its own voice control is not ready.
                        if (!webViewDestroyed && !pageFailed && setup.visibility != View.VISIBLE) {
                            microphone.visibility = if (result == "true") View.GONE else View.VISIBLE
                        }
                        // Voice can resume after a model install only once the page reports voice
                        // ready. Otherwise the pending resume is dropped with a message.
                        if (nativeVoicePageReady) {
                            resumeVoiceAfterModelInstallIfReady()
                        } else if (resumeVoiceAfterModelInstall &&
                            SherpaModelStore.isInstalled(this@MainActivity)) {
                            resumeVoiceAfterModelInstall = false
                            Toast.makeText(
                                this@MainActivity,
                                tr(
                                    "模型已安装，但语音页面尚未就绪；连接电脑后再点语音",
                                    "The model is installed, but the voice page is not ready. Connect to a PC and tap Voice."
                                ),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                    // After each trusted load, a stored interrupted transcript is offered again as
                    // a draft. It reuses the stored id if valid; otherwise backupVoiceDraft stores
                    // the text again under a fresh UUID.
                    val secrets = SecretStore(this@MainActivity)
                    val interrupted = secrets.get("voice.interrupted")
                    if (interrupted.isNotBlank()) {
                        val deliveryId = secrets.get("voice.interrupted.id")
                            .takeIf(NativeVoiceBridge::isDeliveryId)
                            ?: backupVoiceDraft(interrupted, null)
                        view.evaluateJavascript(
                            "window.cydarenNativeSpeechDraft?.(${JSONObject.quote(interrupted)}, " +
                                "${JSONObject.quote(deliveryId)});",
                            null
                        )
                    }
                }
            }

            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {
                // Answers and clears the file chooser and closes the save bridge, then detaches
                // and destroys the dead WebView. Returning true tells WebView the crash was
                // handled, so the app process is kept and the activity is recreated. The later
                // onDestroy skips the second destroy because webViewDestroyed is set.
                fileCallback?.onReceiveValue(null)
                fileCallback = null
                saveBridge?.close()
                saveBridge = null
                (view.parent as? ViewGroup)?.removeView(view)
                view.destroy()
                webViewDestroyed = true
                recreate()
                return true
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // A missing callback or parameters returns false, which leaves the request
                // unhandled.
                val callback = filePathCallback ?: return false
                val params = fileChooserParams ?: return false
                // Any older pending chooser is answered with null before the new callback replaces
                // it.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                try {
                    startActivityForResult(params.createIntent(), fileRequest)
                    return true
                } catch (_: ActivityNotFoundException) {
                    // With no picker app available, the callback gets null and false is returned.
                    fileCallback?.onReceiveValue(null)
                    fileCallback = null
                    Toast.makeText(this@MainActivity, tr("没有可用的文件选择器", "No file picker is available"), Toast.LENGTH_SHORT).show()
                    return false
                }
            }
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        root.addView(webView, FrameLayout.LayoutParams(-1, -1))

        setup = LinearLayout(this)
        setup.orientation = LinearLayout.VERTICAL
        setup.gravity = Gravity.CENTER
        setup.setPadding(48, 24, 48, 24)

        val reopen = Button(this)
        reopen.text = tr("重新打开我的电脑", "Open my computers again")
        reopen.setTextColor(Color.rgb(8, 37, 29))
        reopen.backgroundTintList = ColorStateList.valueOf(Color.rgb(85, 213, 170))
        // Retries the connection using the currently stored or default address.
        reopen.setOnClickListener { openServer() }

        connectionMessage = TextView(this).apply {
            text = tr("小咩远程 · 正在打开我的电脑…", "CydaRen Remote · Opening my computers…")
            setTextColor(Color.rgb(243, 247, 255))
            gravity = Gravity.CENTER
        }
        setup.addView(connectionMessage, LinearLayout.LayoutParams(-1, -2))
        setup.addView(reopen, LinearLayout.LayoutParams(-1, -2))

        val settings = Button(this).apply {
            text = tr("设置", "Settings")
            setTextColor(Color.rgb(243, 247, 255))
            backgroundTintList = ColorStateList.valueOf(Color.rgb(39, 58, 88))
            setOnClickListener { openNativeSettings() }
        }
        setup.addView(settings, LinearLayout.LayoutParams(-1, -2))
        root.addView(setup, FrameLayout.LayoutParams(-1, -1))

        // Floating fallback button at the bottom end; it stays hidden until onPageFinished decides
        // the page lacks a ready voice control.
        microphone = Button(this)
        microphone.text = tr("🎙 语音输入", "🎙 Voice input")
        microphone.visibility = View.GONE
        microphone.setOnClickListener { requestVoice() }
        val micParams = FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.BOTTOM).apply {
            setMargins(12, 12, 18, 72)
        }
        root.addView(microphone, micParams)

        setContentView(root)
        // Called last because openServer touches setup, webView and microphone, which must already
        // exist.
        openServer()
    }

    private fun showConnectionFailure(message: String) {
        // Runs the same speech teardown as a page start and also drops any pending resume after a
        // model install, then replaces the WebView with the setup panel showing the message.
        pageFailed = true
        nativeVoicePageReady = false
        resumeVoiceAfterModelInstall = false
        speechGeneration++
        speechBusy = false
        cancelLocalRecognition()
        cancelSpeechTiming()
        preserveInterruptedSpeech()
        microphone.visibility = View.GONE
        webView.visibility = View.GONE
        setup.visibility = View.VISIBLE
        connectionMessage.text = message
    }

    @Deprecated("Activity back navigation")
    override fun onBackPressed() {
        // From the setup panel Back uses the default behavior. Over the web page it asks first,
        // offering Exit, Settings or Keep using.
        if (setup.visibility == View.VISIBLE) {
            super.onBackPressed()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(tr("退出小咩远程？", "Exit CydaRen Remote?"))
            .setMessage(tr(
                "退出会断开当前远控。也可以先打开设置，返回后继续使用。",
                "Exiting disconnects the current remote session. You can open Settings and then return to continue."
            ))
            .setPositiveButton(tr("退出", "Exit")) { _, _ -> finish() }
            .setNeutralButton(tr("设置", "Settings")) { _, _ -> openNativeSettings() }
            .setNegativeButton(tr("继续使用", "Keep using"), null)
            .show()
    }

    private fun openNativeSettings() {
        // Guarded so the dashboard is never started from a finishing or destroyed activity; its
        // result returns under settingsRequest.
        if (!isFinishing && !isDestroyed) {
            startActivityForResult(Intent(this, DashboardActivity::class.java), settingsRequest)
        }
    }

    private fun syncNativeLanguageChoice() {
        // Pushes the native locale choice only into a page on the trusted origin; a null choice
        // sends nothing. JSONObject.quote makes the locale a safe JavaScript string literal.
        if (webViewDestroyed || !::webView.isInitialized || !isTrustedServerUrl(webView.url)) return
        UiLanguage.nativeChoice(this)?.let { locale ->
            webView.evaluateJavascript(
                "window.cydarenI18n?.setLocale(${JSONObject.quote(locale)});",
                null
            )
        }
    }

    private fun configuredServerUrl(): String {
        return getSharedPreferences(SERVER_PREFERENCES, MODE_PRIVATE)
            .getString("server_url", null)?.trim()?.trimEnd('/').orEmpty()
            .let { candidate ->
                val uri = Uri.parse(candidate)
                val secure = uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null
                if (secure) candidate else DEFAULT_SERVER_URL
            }
    }

    private fun openServer() {
        val value = configuredServerUrl()
        val uri = Uri.parse(value)
        // Checks the chosen URL again with the same rule before anything is changed.
        val valid = uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null
        if (!valid) {
            Toast.makeText(this, tr("请输入有效的 HTTPS 服务器地址", "Enter a valid HTTPS server address"), Toast.LENGTH_LONG).show()
            return
        }
        val origin = "https://" + uri.encodedAuthority
        serverOrigin = Uri.parse(origin)
        // The old save bridge is closed and every named message listener is removed, so each
        // bridge is installed again from scratch against the new origin.
        saveBridge?.close()
        val featureSupported =
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        if (featureSupported) {
            WebViewCompat.removeWebMessageListener(webView, "cydarenClipboard")
            WebViewCompat.removeWebMessageListener(webView, "cydarenSave")
            WebViewCompat.removeWebMessageListener(webView, "cydarenVoice")
            WebViewCompat.removeWebMessageListener(webView, "cydarenSettings")
            WebViewCompat.removeWebMessageListener(webView, "cydarenLanguage")
            WebViewCompat.removeWebMessageListener(webView, "cydarenPayment")
        }
        // An exception during install counts as unavailable. The voice and settings results feed
        // the script injected in onPageFinished.
        voiceBridgeAvailable = try {
            NativeVoiceBridge(
                this,
                { requestVoice() },
                { id -> acknowledgeVoiceDelivery(id) }
            ).install(webView, origin)
        } catch (_: Exception) { false }
        settingsBridgeAvailable = try {
            NativeSettingsBridge(this) { openNativeSettings() }.install(webView, origin)
        } catch (_: Exception) { false }
        try {
            NativeLanguageBridge(this).install(webView, origin)
        } catch (_: Exception) {}
        try {
            NativePaymentBridge(this).install(webView, origin)
        } catch (_: Exception) {}
        try {
            NativeClipboardBridge(this).install(webView, origin)
        } catch (_: Exception) {}
        // The save bridge is kept only when its install returns true.
        saveBridge = try {
            NativeSaveBridge(this, saveRequest).takeIf { it.install(webView, origin) }
        } catch (_: Exception) {
            null
        }
        // Stores the URL actually loaded, so a fallback default is written back as the saved
        // address.
        getSharedPreferences(SERVER_PREFERENCES, MODE_PRIVATE).edit().putString("server_url", value).apply()
        loadedServerUrl = value
        setup.visibility = View.GONE
        webView.visibility = View.VISIBLE
        microphone.visibility = View.GONE
        // The failure flag is cleared before loading, so onPageFinished for this load can inject
        // again.
        pageFailed = false
        webView.loadUrl(value)
    }

    private fun requestVoice() {
        // Without microphone permission, the system is asked for it and voice starts from
        // onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            @Suppress("DEPRECATION")
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), audioRequest)
        } else startVoice()
    }

    private fun setSpeechLabel(label: String) {
        // Callers pass the Chinese label. Known labels get their English counterpart through tr,
        // and any other text is shown as is, on both the native button and the page's #mic
        // element.
        val displayed = when (label) {
            "准备语音…" -> tr(label, "Preparing voice…")
            "本机正在听…再点结束" -> tr(
                label,
                "Listening on this phone… tap again to finish"
            )
            "正在识别…" -> tr(label, "Recognizing…")
            "🎙 语音输入" -> tr(label, "🎙 Voice input")
            else -> label
        }
        microphone.text = displayed
        if (!webViewDestroyed) {
            webView.evaluateJavascript(
                "(function(){var mic=document.getElementById('mic');" +
                    "if(mic)mic.textContent=${JSONObject.quote(displayed)};})()",
                null
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Voice starts only if the first result is a grant; a denial does nothing further.
        if (requestCode == audioRequest && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startVoice()
        }
    }

    @Deprecated("Android activity result callback for WebView file chooser")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A settings result other than RESULT_OK falls through and matches no later branch.
        if (requestCode == settingsRequest && resultCode == RESULT_OK) {
            syncNativeLanguageChoice()
            return
        }
        if (requestCode == VOICE_MODEL_REQUEST_CODE) {
            // On RESULT_OK the resume is posted to the decor view so it runs after the activity is
            // back on screen. Any other result clears the flag and falls through.
            resumeVoiceAfterModelInstall = resultCode == RESULT_OK
            if (resumeVoiceAfterModelInstall) {
                window.decorView.post { resumeVoiceAfterModelInstallIfReady() }
                return
            }
        }
        if (requestCode == fileRequest) {
            // parseResult turns the picker result into a URI array or null, and the callback is
            // then cleared.
            fileCallback?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            )
            fileCallback = null
            return
        }
        if (requestCode == saveRequest) {
            // Only the save bridge handles the save document result; if it was closed, the result
            // is dropped.
            saveBridge?.onActivityResult(resultCode, data)
        }
    }

    private fun startVoice() {
        // A second tap while a capture is busy finishes it instead of starting another.
        if (isFinishing || isDestroyed || webViewDestroyed || !foregroundVisible) return
        if (speechBusy) { finishRecognition(); return }
        val previous = localSpeechThread
        // A previous capture thread that is still alive may still hold the microphone or
        // recognizer, so the new attempt is refused.
        if (previous != null && previous.isAlive) {
            Toast.makeText(
                this,
                tr(
                    "本机识别正在退出，请稍候",
                    "On-device recognition is stopping. Please wait."
                ),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Without an installed model, the user is offered the model, with a request to return to
        // voice input afterwards.
        if (!SherpaModelStore.isInstalled(this)) {
            DashboardActivity.offerLocalSpeechModel(
                this,
                returnToVoiceInput = true
            )
            return
        }
        beginRecognition()
    }

    private fun finishRecognition() {
        // Does nothing when SpeechTiming.finish() returns false. Otherwise the stop flag ends the
        // capture loop, and the final text arrives through the capture thread's posted result.
        if (!speechTiming.finish()) return
        setSpeechLabel("正在识别…")
        stopLocalSpeech = true
    }

    private fun beginRecognition() {
        // The model is checked again because this also runs after a model install resumes voice.
        if (!SherpaModelStore.isInstalled(this)) {
            DashboardActivity.offerLocalSpeechModel(
                this,
                returnToVoiceInput = true
            )
            return
        }
        // Marks the attempt busy under a new generation, clears text and arms the 30 s deadlines
        // before asking the page to begin a capture in the transcript language.
        speechBusy = true
        val generation = ++speechGeneration
        partialSpeech = ""
        latestLocalSpeech = ""
        localSpeechCaptureGeneration = generation
        stopLocalSpeech = false
        setSpeechLabel("准备语音…")
        startSpeechTiming(generation, localModel = true)
        val language = SherpaModelStore.transcriptLanguageCode(this)
        webView.evaluateJavascript(
            "window.cydarenNativeSpeechBegin ? " +
                "window.cydarenNativeSpeechBegin(${JSONObject.quote(language)}) : null"
        ) { raw ->
            if (generation != speechGeneration || !speechBusy || webViewDestroyed) return@evaluateJavascript
            val id = try {
                // The callback value is JSON text. A JSON string gives the id; null, numbers or
                // malformed text give null.
                JSONTokener(raw).nextValue() as? String
            } catch (_: Exception) {
                null
            }
            // Without a capture id the attempt is undone and no capture thread starts.
            if (id.isNullOrBlank()) {
                speechTiming.cancel()
                speechBusy = false
                localSpeechCaptureGeneration = 0L
                setSpeechLabel("🎙 语音输入")
                Toast.makeText(
                    this,
                    tr(
                        "当前无法开始语音，请查看页面提示",
                        "Cannot start voice input. Check the page message."
                    ),
                    Toast.LENGTH_SHORT
                ).show()
                return@evaluateJavascript
            }
            speechCaptureId = id
            beginLocalRecognition(generation)
        }
    }

    private fun beginLocalRecognition(generation: Long) {
        // Captures on a daemon background thread. Any text or Throwable is collected and then
        // posted to the main thread, which decides between transcript and failure.
        val capture = Thread(Runnable {
            var text: String? = null
            var thrown: Throwable? = null
            try {
                val selectedLanguage = SherpaModelStore.selectedLanguage(this)
                // The multilingual path does the whole capture in one call, polling the stop
                // predicate and posting label changes back to the main thread.
                if (selectedLanguage == SpeechModelLanguage.MULTILINGUAL) {
                    text = SherpaOfflineSpeech.recognize(
                        this,
                        SherpaModelStore.whisperLanguageCode(this),
                        { stopLocalSpeech || generation != speechGeneration || webViewDestroyed },
                        listening = {
                            speechHandler.post {
                                if (generation == speechGeneration && speechBusy &&
                                    !webViewDestroyed && speechTiming.ready()) {
                                    setSpeechLabel("本机正在听…再点结束")
                                }
                            }
                        },
                        recognizing = {
                            speechHandler.post {
                                if (generation == speechGeneration && speechBusy && !webViewDestroyed) {
                                    setSpeechLabel("正在识别…")
                                }
                            }
                        }
                    )
                    // Stored text is capped at 4000 characters. A stopped or superseded capture
                    // stores nothing, since its speech was already saved as a draft.
                    if (!text.isNullOrBlank() && generation == speechGeneration) latestLocalSpeech = text.take(4000)
                } else {
                // The other languages use a pooled streaming recognizer, which is always returned
                // to the pool in the finally block below.
                @Suppress("MissingPermission")
                val recognizer = SherpaRecognizerPool.acquire(this, selectedLanguage)
                var failure: Throwable? = null
                try {
                    val stream = recognizer.createStream()
                    var recorder: AudioRecord? = null
                    try {
                        // Skip capture when recognition was stopped or superseded before it started.
                        if (!stopLocalSpeech && generation == speechGeneration) {
                        // 16 kHz mono 16-bit PCM. The buffer is at least 8000 bytes, so a minimum
                        // size of 3840 would be raised to 8000.
                        val sampleRate = 16000
                        val minimum = AudioRecord.getMinBufferSize(
                            sampleRate,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT
                        )
                        // getMinBufferSize reports failure as zero or a negative value.
                        if (minimum <= 0) {
                            throw IOException(tr("手机不支持 16 kHz 麦克风采集", "This phone cannot record at 16 kHz"))
                        }
                        @Suppress("MissingPermission")
                        recorder = AudioRecord(
                            MediaRecorder.AudioSource.VOICE_RECOGNITION,
                            sampleRate,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            maxOf(minimum, 8000)
                        )
                        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                            throw IOException(tr("无法打开手机麦克风", "Cannot open the phone microphone"))
                        }
                        recorder.startRecording()
                        speechHandler.post {
                            if (generation == speechGeneration && speechBusy &&
                                !webViewDestroyed && speechTiming.ready()) {
                                setSpeechLabel("本机正在听…再点结束")
                            }
                        }
                        // 1600 samples at 16,000 Hz is 100 ms per blocking read.
                        val buffer100ms = ShortArray(1600)
                        val segments = ArrayList<String>()
                        var floatSamples = FloatArray(0)
                        var lastPartialAt = 0L
                        while (!stopLocalSpeech && generation == speechGeneration) {
                            val read = recorder.read(buffer100ms, 0, buffer100ms.size, AudioRecord.READ_BLOCKING)
                            if (read < 0) throw IOException(tr("麦克风读取失败（$read）", "Microphone read failed ($read)"))
                            if (read == 0) continue
                            // acceptWaveform receives the whole array, so the array is resized to
                            // the exact read count, for example 800 elements after a short read.
                            if (floatSamples.size != read) floatSamples = FloatArray(read)
                            for (index in 0 until read) {
                                // Scales 16-bit samples into [-1, 1): -32768 becomes -1.0 and
                                // 16384 becomes 0.5.
                                floatSamples[index] = buffer100ms[index] / 32768.0f
                            }
                            stream.acceptWaveform(floatSamples, sampleRate)
                            while (recognizer.isReady(stream)) recognizer.decode(stream)
                            val now = System.nanoTime()
                            // At an endpoint the segment is kept, the stream is reset and the
                            // joined text, with no separator, is published.
                            if (recognizer.isEndpoint(stream)) {
                                val segment = recognizer.getResult(stream).text.trim().takeIf { it.isNotEmpty() }
                                if (segment != null) segments.add(segment)
                                recognizer.reset(stream)
                                val current = segments.joinToString(separator = "")
                                if (generation == speechGeneration) latestLocalSpeech = current.take(4000)
                                speechHandler.post {
                                    if (generation == speechGeneration && speechBusy && !webViewDestroyed) {
                                        partialSpeech = current
                                    }
                                }
                                lastPartialAt = now
                            } else if (now - lastPartialAt >= 300_000_000L) {
                                val current = (segments.joinToString(separator = "") +
                                    recognizer.getResult(stream).text.trim())
                                if (current.isNotEmpty() && generation == speechGeneration) {
                                    latestLocalSpeech = current.take(4000)
                                    speechHandler.post {
                                        if (generation == speechGeneration && speechBusy && !webViewDestroyed) {
                                            partialSpeech = current
                                        }
                                    }
                                }
                                lastPartialAt = now
                            }
                        }
                        // After stop, the stream is told input ended and is fully decoded so the
                        // trailing words become a last segment.
                        stream.inputFinished()
                        while (recognizer.isReady(stream)) recognizer.decode(stream)
                        recognizer.getResult(stream).text.trim().takeIf { it.isNotEmpty() }?.let { segments.add(it) }
                        val finalText = segments.joinToString(separator = "")
                        text = finalText
                        if (finalText.isNotBlank() && generation == speechGeneration) latestLocalSpeech = finalText.take(4000)
                        }
                    } finally {
                        // Stops the recorder only if it is recording, then releases it and the
                        // stream; errors from stop and release are swallowed.
                        try { if (recorder?.recordingState == AudioRecord.RECORDSTATE_RECORDING) recorder?.stop() } catch (_: Exception) {}
                        try { recorder?.release() } catch (_: Exception) {}
                        stream.release()
                    }
                } catch (error: Throwable) {
                    failure = error
                } finally {
                    // Returns the recognizer to the pool. An error from release replaces the
                    // capture failure, and either one is rethrown to the outer catch.
                    val poolError = try {
                        SherpaRecognizerPool.release(recognizer)
                        failure
                    } catch (error: Throwable) {
                        error
                    }
                    if (poolError != null) throw poolError
                }
                }
            } catch (error: Throwable) {
                thrown = error
            }
            val finalText = text
            val finalError = thrown
            speechHandler.post {
                // The thread reference is cleared only if no newer capture replaced it; stale
                // results are then dropped.
                if (localSpeechCaptureGeneration == generation) localSpeechThread = null
                if (generation != speechGeneration || !speechBusy || webViewDestroyed) return@post
                when {
                    // A thrown error is reported as ERROR_CLIENT and blank text as ERROR_NO_MATCH;
                    // any other text is delivered as a transcript.
                    finalError != null -> onSpeechFailure(SpeechRecognizer.ERROR_CLIENT)
                    finalText.isNullOrBlank() -> onSpeechFailure(SpeechRecognizer.ERROR_NO_MATCH)
                    else -> onTranscript(finalText)
                }
            }
        }, "cydaren-phone-local-asr")
        capture.isDaemon = true
        capture.start()
        // Stored after start; startVoice reads it on the main thread to block overlapping
        // captures.
        localSpeechThread = capture
    }

    private fun cancelLocalRecognition() {
        // Only raises the flag; the capture thread notices it and exits on its own.
        stopLocalSpeech = true
    }

    private fun onTranscript(text: String) {
        // Closes the attempt before delivery, so later callbacks for it are ignored.
        speechBusy = false
        speechGeneration++
        cancelLocalRecognition()
        cancelSpeechTiming()
        setSpeechLabel("🎙 语音输入")
        val completedGeneration = speechGeneration
        // The transcript is backed up before delivery, so a lost delivery still leaves a draft.
        // The page clears it by acknowledging this delivery id.
        val deliveryId = backupVoiceDraft(text, speechCaptureId)
        if (!webViewDestroyed) {
            webView.evaluateJavascript(
                "window.cydarenNativeSpeechResult ? " +
                    "window.cydarenNativeSpeechResult(${JSONObject.quote(text)}, " +
                    "${JSONObject.quote(deliveryId)}) : false"
            ) { received ->
                if (received != "true" && !webViewDestroyed &&
                    completedGeneration == speechGeneration) {
                    webView.evaluateJavascript(
                        "window.cydarenNativeSpeechDraft?.(${JSONObject.quote(text)}, " +
                            "${JSONObject.quote(deliveryId)});",
                        null
                    )
                    Toast.makeText(
                        this,
                        tr(
                            "连接状态已变化，转写原文已保留为草稿",
                            "The connection changed. The original transcript is saved as a draft."
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        // Cleared right away; the pending callback uses its own captured text and delivery id.
        speechCaptureId = null
        partialSpeech = ""
        latestLocalSpeech = ""
    }

    private fun onSpeechFailure(error: Int) {
        // Ends the attempt, saves any partial text as a draft, and turns the error code into a
        // short message.
        speechGeneration++
        speechBusy = false
        cancelLocalRecognition()
        cancelSpeechTiming()
        setSpeechLabel("🎙 语音输入")
        preserveInterruptedSpeech()
        val message = when (error) {
            SpeechRecognizer.ERROR_NO_MATCH,
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> tr(
                "没有识别到清晰语音，请重试",
                "No clear speech was recognized. Try again."
            )
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                tr("请允许麦克风权限", "Allow microphone access")
            else -> tr(
                "本机语音识别失败，请重试",
                "On-device speech recognition failed. Try again."
            )
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun cancelSpeechTiming() {
        speechTiming.cancel()
    }

    private fun backupVoiceDraft(text: String, captureId: String?): String {
        // Reuses the capture id when it is a valid delivery id, otherwise a random UUID.
        val deliveryId = captureId?.takeIf(NativeVoiceBridge::isDeliveryId)
            ?: UUID.randomUUID().toString()
        try {
            val secrets = SecretStore(this)
            // The id is cleared before the text is written and set afterwards, so an interrupted
            // write never pairs new text with an old id. A blank id makes onPageFinished assign a
            // new one.
            secrets.put("voice.interrupted.id", "")
            secrets.put("voice.interrupted", text)
            secrets.put("voice.interrupted.id", deliveryId)
        } catch (_: Exception) {
            // Storage failures are ignored; the delivery ID is still returned.
        }
        return deliveryId
    }

    private fun acknowledgeVoiceDelivery(deliveryId: String) {
        // Clears the draft only when its stored id matches, so acknowledging an older transcript
        // leaves a newer draft intact.
        if (!NativeVoiceBridge.isDeliveryId(deliveryId)) return
        try {
            val secrets = SecretStore(this)
            if (secrets.get("voice.interrupted.id") == deliveryId) {
                secrets.put("voice.interrupted", "")
                secrets.put("voice.interrupted.id", "")
            }
        } catch (_: Exception) {
            // Ignored; the stored draft is left in place.
        }
    }

    private fun preserveInterruptedSpeech() {
        // Prefers the main-thread partialSpeech and falls back to latestLocalSpeech written by the
        // capture thread.
        val text = partialSpeech.ifBlank { latestLocalSpeech }
        if (text.isNotBlank()) {
            val deliveryId = backupVoiceDraft(text, speechCaptureId)
            if (!webViewDestroyed) {
                webView.evaluateJavascript(
                    "window.cydarenNativeSpeechDraft?.(${JSONObject.quote(text)}, " +
                        "${JSONObject.quote(deliveryId)});",
                    null
                )
            }
        }
        // Text and capture id are always cleared and the page's speech paused, even when there was
        // nothing to save.
        partialSpeech = ""
        latestLocalSpeech = ""
        speechCaptureId = null
        if (!webViewDestroyed) webView.evaluateJavascript("window.cydarenNativeSpeechPause?.();", null)
    }

    private fun isTrustedServerUrl(value: String?): Boolean {
        val origin = serverOrigin ?: return false
        val candidate = value?.let(Uri::parse) ?: return false
        if (origin.scheme != "https" || candidate.scheme != "https" ||
            candidate.userInfo != null) return false
        if (candidate.host != origin.host) return false
        val port = if (candidate.port >= 0) candidate.port else 443
        val originPort = if (origin.port >= 0) origin.port else 443
        return port == originPort
    }

    private fun publishNativeVisibility() {
        // Sent only to a trusted page; it sets a window flag and calls the page's handler if one
        // is defined.
        if (webViewDestroyed || !::webView.isInitialized || !isTrustedServerUrl(webView.url)) return
        val visible = foregroundVisible
        webView.evaluateJavascript(
            "window.cydarenNativeVisible=$visible;" +
                "if(typeof window.cydarenNativeVisibility==='function')" +
                "window.cydarenNativeVisibility($visible);",
            null
        )
    }

    override fun onStart() {
        super.onStart()
        // Set before the reload and the resume check, both of which depend on it.
        foregroundVisible = true
        // Reload when the server address was changed in settings.
        if (!webViewDestroyed && configuredServerUrl() != loadedServerUrl) {
            openServer()
        }
        publishNativeVisibility()
        // Posted so that the resume runs after the start has completed.
        window.decorView.post { resumeVoiceAfterModelInstallIfReady() }
    }

    private fun resumeVoiceAfterModelInstallIfReady() {
        // A pending resume is dropped if the model is missing. If the policy declines, the flag
        // stays set for the next onStart or onPageFinished.
        if (!resumeVoiceAfterModelInstall) return
        val modelReady = SherpaModelStore.isInstalled(this)
        if (!modelReady) {
            resumeVoiceAfterModelInstall = false
            return
        }
        if (SpeechModelResumePolicy.shouldResumeVoice(
                requestedFromVoice = true,
                connected = foregroundVisible &&
                    nativeVoicePageReady &&
                    !webViewDestroyed &&
                    !pageFailed &&
                    !isFinishing &&
                    !isDestroyed,
                modelInstalled = modelReady
            )
        ) {
            resumeVoiceAfterModelInstall = false
            startVoice()
        }
    }

    override fun onStop() {
        // The page is told it is hidden before the activity stops.
        foregroundVisible = false
        publishNativeVisibility()
        super.onStop()
    }

    override fun onPause() {
        // Any voice attempt ends when the activity leaves the foreground, and its partial text is
        // kept as a draft.
        speechGeneration++
        speechBusy = false
        cancelLocalRecognition()
        cancelSpeechTiming()
        setSpeechLabel("🎙 语音输入")
        preserveInterruptedSpeech()
        super.onPause()
    }

    override fun onDestroy() {
        // The generation bump makes a still-running capture's posted result a no-op; the WebView
        // is destroyed at most once.
        speechGeneration++
        cancelLocalRecognition()
        cancelSpeechTiming()
        fileCallback?.onReceiveValue(null)
        fileCallback = null
        saveBridge?.close()
        if (!webViewDestroyed) {
            webViewDestroyed = true
            webView.destroy()
        }
        super.onDestroy()
    }

    companion object {
        /**
         * SERVER_PREFERENCES names the preferences file that holds server_url.
         */
        const val DEFAULT_SERVER_URL = "https://service.example"
        const val SERVER_PREFERENCES = "MainActivity"
        const val VOICE_MODEL_REQUEST_CODE = 2405
    }
}
