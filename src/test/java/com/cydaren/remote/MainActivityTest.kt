/*
 * Holds the shared test base and MainActivity's shell tests under Robolectric. The base installs a
 * keystore provider before every test, launches the activity with an optional stored server
 * address and window focus, and offers helpers to click labels, fetch the latest dialog and build
 * main-frame GET requests. The shell tests call the WebView client callbacks directly, such as
 * HTTP errors, page finish, URL loading and the file chooser. They then check what the activity
 * loads, shows, starts or evaluates.
 */
package com.cydaren.remote

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.TextView
import androidx.webkit.WebViewCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import standin.AndroidKeyStoreProvider
import standin.ShadowFileChooserParams

/** What the shell, bridge and settings tests share: the host's and the page's side. */
@RunWith(RobolectricTestRunner::class)
abstract class MainActivityTestBase {
    /**
     * The default server URL is also the origin the bridge tests post from.
     */
    val ORIGIN = MainActivity.DEFAULT_SERVER_URL

    /**
     * Runs before every test in each subclass.
     */
    @Before fun keystore() = AndroidKeyStoreProvider.install()

    fun app(): Context = RuntimeEnvironment.getApplication()

    /** MainActivity as the launcher starts it, focused, with the stored address (if any) in place. */
    fun launch(url: String? = null): ActivityController<MainActivity> {
        // commit rather than apply, so the address is written before setup reads it.
        url?.let { app().getSharedPreferences("MainActivity", 0).edit().putString("server_url", it).commit() }
        // Focus is given because the clipboard bridge refuses requests without window focus, as
        // BridgesTest checks.
        return Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
    }

    /**
     * last picks the final shown match in view order, and idle lets the click's posted work
     * finish.
     */
    fun click(root: View, text: String) =
        views(root).filterIsInstance<TextView>().last { it.isShown && it.text == text }.performClick().also { idle() }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Describes a main-frame GET with a user gesture and no headers.
     */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}

class MainActivityTest : MainActivityTestBase() {
    private fun fail(activity: MainActivity) {
        val w = web(activity)
        // A 503 for the origin's main frame moves the activity to its setup panel.
        shadowOf(w).webViewClient.onReceivedHttpError(w, request(ORIGIN), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null))
    }

    @Test fun opensStoredHttpsAddressFallsBackAndInjectsGlobals() {
        // A stored http address is ignored and the default origin loads instead.
        assertEquals(ORIGIN, shadowOf(web(launch("http://plain.example").get())).lastLoadedUrl)
        val activity = launch("https://pc.example:8443/").get()
        val w = web(activity)
        // The trailing slash of the stored address is dropped before loading.
        assertEquals("https://pc.example:8443", shadowOf(w).lastLoadedUrl)
        shadowOf(w).webViewClient.onPageFinished(w, "https://pc.example:8443")
        val script = shadowOf(w).lastEvaluatedJavascript
        // The injected script begins by marking the native shell and native save as available.
        assertTrue(script, script.startsWith("window.cydarenNativeApp=true;window.cydarenNativeSaveAvailable=true;"))
        assertTrue(script.contains("if(true)window.cydarenEnableNativeSettings"))
        // The page reports no voice page: the native microphone button shows instead.
        shadowOf(w).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(views(activity.window.decorView).any { it is TextView && it.isShown && it.text == "🎙 Voice input" })
    }

    @Test fun pageFailureShowsSetupPanelAndRetries() {
        val activity = launch().get()
        fail(activity)
        val root = activity.window.decorView
        // The message includes the 503 status code.
        assertTrue(views(root).any { it is TextView && it.isShown && it.text == "The server is unavailable (503). Try again shortly." })
        assertFalse(web(activity).isShown)
        // Retrying shows the web view again and reloads the default origin.
        click(root, "Open my computers again")
        assertTrue(web(activity).isShown)
        assertEquals(ORIGIN, shadowOf(web(activity)).lastLoadedUrl)
    }

    @Test fun settingsOpenFromThreePlacesAndLanguageIsPushed() {
        val activity = launch().get()
        val dashboard = DashboardActivity::class.java.name
        fail(activity)
        // First route: the setup panel's Settings button.
        click(activity.window.decorView, "Settings")
        assertEquals(dashboard, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        click(activity.window.decorView, "Open my computers again")
        // Second route: back on the session page opens a dialog whose neutral button starts
        // settings.
        activity.onBackPressed()
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); idle()
        assertEquals(dashboard, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        // Third route: the page's own settings message.
        WebViewCompat.postFromPage(web(activity), "cydarenSettings", ORIGIN, true, "open")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(dashboard, started.intent.component!!.className)
        // Settings: the user picks 简体中文, then returns.
        val settings = Robolectric.buildActivity(DashboardActivity::class.java, started.intent).setup().get()
        click(settings.window.decorView, "App language")
        shadowOf(dialog()).clickOnItem(1); idle()
        // The dashboard reports RESULT_OK; delivering that result back makes the activity push the
        // manual choice to the page.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null); idle()
        assertEquals("window.cydarenI18n?.setLocale(\"zh-CN\");", shadowOf(web(activity)).lastEvaluatedJavascript)
    }

    @Config(shadows = [ShadowFileChooserParams::class])
    @Test fun fileChooserStartsAndResultReachesPage() {
        val activity = launch().get()
        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        // Returning true means the chrome client took the request; the picker intent is the one
        // createIntent builds.
        assertTrue(shadowOf(web(activity)).webChromeClient.onShowFileChooser(web(activity), ValueCallback { picked = it }, params))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        val file = Uri.parse("content://files/photo.png")
        // The picked URI reaches the page's callback only once the activity receives the picker
        // result.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(file)); idle()
        assertEquals(listOf(file), picked?.toList())
    }

    @Test fun offOriginLinksOpenElsewhereSameOriginStays() {
        val activity = launch().get()
        val client = shadowOf(web(activity)).webViewClient
        // An explicit :443 on the https origin counts as the same origin, so loading stays in the
        // web view and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(web(activity), request("$ORIGIN:443/computers")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Other hosts are handed to ACTION_VIEW and are not loaded in the web view.
        assertTrue(client.shouldOverrideUrlLoading(web(activity), request("https://help.example/a")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://help.example/a", opened.action to opened.dataString)
    }

    @Test fun backAsksOnSessionAndExitsDirectlyOnSetup() {
        val session = launch().get()
        // On the session page, back asks first, and only the positive button finishes.
        session.onBackPressed()
        assertFalse(session.isFinishing)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(session.isFinishing)
        val setup = launch().get()
        fail(setup)
        // The dialog remembered here lets the final check show that back on the setup panel opened
        // no new one.
        val asked = ShadowAlertDialog.getLatestAlertDialog()
        setup.onBackPressed()
        assertTrue(setup.isFinishing)
        assertTrue(asked === ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun changedAddressReloadsOnStart() {
        val controller = launch()
        // Stopping first lets restart run onStart, which picks up the changed stored address.
        controller.pause().stop()
        app().getSharedPreferences("MainActivity", 0).edit().putString("server_url", "https://new.example").commit()
        controller.restart()
        assertEquals("https://new.example", shadowOf(web(controller.get())).lastLoadedUrl)
    }
}
