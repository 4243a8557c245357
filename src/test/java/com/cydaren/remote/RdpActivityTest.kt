/*
 * Drives RdpActivity under Robolectric against ShadowLibFreeRDP, checking the password prompt and
 * remembered password, certificate answers, drawing, touch-to-pointer mapping, pinch zoom, typing,
 * clipboard exchange, quality choice, teardown, and voice input typed into the PC with and without
 * an AI rewrite. Each test starts from a reset shadow and a saved profile "pc1", opens the screen
 * through start, and then waits on shown text or on the shadow's recorded state, because the
 * session reports back from its own thread. Dialog answers go through answer, which clicks and
 * then idles the main looper so the click's effects land before the next check.
 */
package com.cydaren.remote

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.freerdp.freerdpcore.services.ShadowLibFreeRDP
import com.freerdp.freerdpcore.services.ShadowLibFreeRDP.pointerLog
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import standin.AndroidKeyStoreProvider
import standin.ZhipuChatServer

@RunWith(RobolectricTestRunner::class)
class RdpActivityTest {
    /**
     * A getter rather than a stored value, so each use reads the application current at that
     * moment.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val clipboard get() = app.getSystemService(ClipboardManager::class.java)!!

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        // Done before each test so that checks on lastArguments, pointerLog, textField and the
        // clipboard concern only this test's session.
        ShadowLibFreeRDP.reset()
        // Profile id "pc1" is the default for start; its name shows in "Connected to Office" and
        // its host and user become "/v:office-pc" and "/u:ann" in the engine arguments.
        ComputerProfile.save(app, ComputerProfile("pc1", "Office", "office-pc", "ann"))
    }

    /**
     * Buttons are skipped so that a button label cannot satisfy a status check; matching is by
     * substring.
     */
    private fun shows(a: RdpActivity, text: String) =
        views(a.window.decorView).any { it is TextView && it !is Button && it.text.contains(text) }

    /**
     * Matches a button's exact label; first throws when no such button is shown.
     */
    private fun click(a: RdpActivity, text: String) =
        views(a.window.decorView).first { it is Button && it.text == text }.performClick()

    private fun dialog(): AlertDialog {
        // The dialog may be posted from the engine thread after the call that caused it returns,
        // so this waits for it to be showing.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun answer(which: Int) { dialog().getButton(which).performClick(); idle() }

    /**
     * The "computer" extra carries the profile id; setup() runs the activity through create, start
     * and resume.
     */
    private fun start(id: String = "pc1") = Robolectric.buildActivity(
        RdpActivity::class.java, Intent(app, RdpActivity::class.java).putExtra("computer", id)
    ).setup()

    // Saved password, first certificate trusted always.
    private fun connected(): RdpActivity {
        SecretStore(app).put("password.pc1", "secret")
        val a = start().get()
        answer(AlertDialog.BUTTON_POSITIVE)
        // The connection completes asynchronously, hence the wait on the status text.
        waitFor { shows(a, "Connected to Office") }
        return a
    }

    // The session's framebuffer (the Bitmap that update draws into).
    private fun frame(a: RdpActivity) = RdpActivity::class.java.getDeclaredField("bitmap").apply { isAccessible = true }.get(a) as Bitmap

    /**
     * Takes the first DesktopView in the hierarchy; every test works with that one view.
     */
    private fun desktop(a: RdpActivity) = views(a.window.decorView).first { it is RdpActivity.DesktopView } as RdpActivity.DesktopView

    private fun touch(v: View, action: Int, vararg points: Pair<Float, Float>) {
        // One finger pointer per point, with ids 0, 1, … in the order the points are given.
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second; pressure = 1f; size = 1f } }
        val now = SystemClock.uptimeMillis()
        // The action may carry a pointer index in its upper bits, as the pinch test does for
        // POINTER_DOWN and POINTER_UP.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
    }

    // Where desktop pixel (x, y) is on the view, centred, without pan.
    private fun onView(d: RdpActivity.DesktopView, x: Int, y: Int): Pair<Float, Float> {
        // Reads the desktop size the engine was given; for example "/size:800x600" gives w 800 and
        // h 600.
        val (w, h) = ShadowLibFreeRDP.lastArguments.first { it.startsWith("/size:") }.substring(6).split("x").map(String::toFloat)
        // Fit-to-view scale times zoom: a 400x300 view and an 800x600 desktop give min(0.5, 0.5) =
        // 0.5, and 1.0 at zoom 2.
        val scale = minOf(d.width / w, d.height / h) * d.zoom
        // Centres the scaled desktop and aims at the pixel's centre: in the example at zoom 1,
        // pixel (40, 60) lands at (40.5 × 0.5, 60.5 × 0.5) = (20.25, 30.25).
        return (d.width - w * scale) / 2 + (x + 0.5f) * scale to (d.height - h * scale) / 2 + (y + 0.5f) * scale
    }

    private fun tap(d: RdpActivity.DesktopView, point: Pair<Float, Float>) {
        // Down and up at one spot, then idle so that work the tap posts reaches pointerLog.
        touch(d, MotionEvent.ACTION_DOWN, point); touch(d, MotionEvent.ACTION_UP, point); idle()
    }

    @Test
    fun connectsWithPromptThenWithTheRememberedPassword() {
        // No password is saved yet, so the first dialog is the password prompt.
        val first = start().get()
        val prompt = dialog()
        views(prompt.window!!.decorView).filterIsInstance<EditText>().first().setText("secret")
        // Ticking the checkbox asks for the password to be remembered.
        views(prompt.window!!.decorView).filterIsInstance<CheckBox>().first().isChecked = true
        answer(AlertDialog.BUTTON_POSITIVE)
        // The first answer submits the password, the second accepts the certificate.
        answer(AlertDialog.BUTTON_POSITIVE)
        waitFor { shows(first, "Connected to Office") }
        // The prompted password is not sent as a "/p:" argument for this connection.
        assertFalse(ShadowLibFreeRDP.lastArguments.any { it.startsWith("/p:") })
        assertEquals("secret", SecretStore(app).get("password.pc1"))

        // With the password saved and the certificate accepted, the second start connects without
        // any dialog.
        val second = start().get()
        waitFor { shows(second, "Connected to Office") }
        assertTrue(ShadowLibFreeRDP.lastArguments.toList().containsAll(listOf("/v:office-pc", "/u:ann", "/p:secret")))
    }

    @Test
    fun showsTheDesktopAndPinchZooms() {
        val a = connected()
        val d = desktop(a)
        assertEquals(ShadowLibFreeRDP.DESKTOP, frame(a).getPixel(100, 100))

        touch(d, MotionEvent.ACTION_DOWN, 70f to 150f)
        // The second finger goes down with pointer index 1 encoded in the action.
        touch(d, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 70f to 150f, 250f to 150f)
        // The fingers move from 180 px apart to 300 px apart (10 to 310), a ratio of about 1.67,
        // which is why zoom must exceed 1.3.
        for (spread in listOf(20, 40, 60)) touch(d, MotionEvent.ACTION_MOVE, 70f - spread to 150f, 250f + spread to 150f)
        touch(d, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10f to 150f, 310f to 150f)
        touch(d, MotionEvent.ACTION_UP, 10f to 150f)
        idle()
        assertTrue(d.zoom > 1.3f)
        // multi is cleared once both fingers are lifted, and the pinch sends no left click.
        assertFalse(d.multi)
        assertFalse(pointerLog.any { it.startsWith("left") })
    }

    @Test
    fun tapClicksWhereItWasMade() {
        val a = connected()
        val d = desktop(a)
        tap(d, onView(d, 40, 60))
        // A tap gives exactly one move followed by left down and up at the desktop pixel under the
        // finger.
        assertEquals(listOf("move 40,60", "left down 40,60", "left up 40,60"), pointerLog)
        // The framebuffer pixel under the pointer holds ShadowLibFreeRDP.POINTER after the tap.
        assertEquals(ShadowLibFreeRDP.POINTER, frame(a).getPixel(40, 60))
    }

    @Test
    fun typedTextReachesThePcField() {
        val a = connected()
        // The Keyboard button is pressed before an input connection is taken from the desktop
        // view.
        click(a, "Keyboard")
        val input = desktop(a).onCreateInputConnection(EditorInfo())
        input.commitText("Hello wörld", 1)
        // DEL removes the last committed character and ENTER becomes a newline, giving "Hello
        // wörl\nok" with the non-ASCII ö kept.
        input.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        input.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        input.commitText("ok", 1)
        assertEquals("Hello wörl\nok", ShadowLibFreeRDP.textField.toString())
    }

    @Test
    fun backAsksThenDisconnectsAndDestroyFrees() {
        SecretStore(app).put("password.pc1", "secret")
        val controller = start()
        val a = controller.get()
        answer(AlertDialog.BUTTON_POSITIVE)
        waitFor { shows(a, "Connected to Office") }
        // Pausing the screen hides the remote display; resuming comes before the back press.
        controller.pause()
        assertFalse(ShadowLibFreeRDP.displayVisible)
        controller.resume()
        a.onBackPressed()
        // Back asks first; only the positive answer disconnects and finishes the activity.
        answer(AlertDialog.BUTTON_POSITIVE)
        assertTrue(shows(a, "Disconnected"))
        assertTrue(a.isFinishing)
        controller.pause().stop().destroy()
        // The session is freed asynchronously after destroy, hence the wait until none are open.
        waitFor { ShadowLibFreeRDP.openSessions() == 0 }
    }

    @Test
    fun connectDesktopStartsTheSession() {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // Uses the last button with the label when more than one is shown.
        fun press(text: String) = views(dashboard.window.decorView).last { it is Button && it.text == text }.performClick()
        press("Advanced compatibility connection")
        press("Connect desktop")
        val started = shadowOf(dashboard).nextStartedActivity
        assertEquals(RdpActivity::class.java.name, started.component!!.className)
        assertEquals("pc1", started.getStringExtra("computer"))
    }

    @Test
    fun clipboardBothWays() {
        val a = connected()
        clipboard.setPrimaryClip(ClipData.newPlainText("", "from phone"))
        click(a, "Clipboard")
        // The positive answer sends the phone clipboard to the PC.
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals("from phone", ShadowLibFreeRDP.pcClipboard)
        assertTrue(shows(a, "The PC received the phone clipboard"))

        ShadowLibFreeRDP.textField.append("pc words")
        click(a, "Clipboard")
        // The neutral answer copies the PC's text, taken here from the shadow's text field, to the
        // phone clipboard.
        answer(AlertDialog.BUTTON_NEUTRAL)
        assertEquals("pc words", clipboard.primaryClip!!.getItemAt(0).text)

        click(a, "Clipboard")
        // Ticking the box and closing with the negative answer turns on automatic sync, so a later
        // phone copy reaches the PC without a dialog.
        views(dialog().window!!.decorView).filterIsInstance<CheckBox>().first().isChecked = true
        answer(AlertDialog.BUTTON_NEGATIVE)
        clipboard.setPrimaryClip(ClipData.newPlainText("", "automatic"))
        waitFor { ShadowLibFreeRDP.pcClipboard == "automatic" }
    }

    @Test
    fun chosenQualityReachesTheNextConnection() {
        val a = connected()
        // The first connection uses 24 bpp; list item 2 in the Quality dialog gives 32 bpp, read
        // by the next connection.
        assertTrue(ShadowLibFreeRDP.lastArguments.contains("/bpp:24"))
        click(a, "Quality")
        shadowOf(dialog()).clickOnItem(2)
        start()
        waitFor { ShadowLibFreeRDP.lastArguments.contains("/bpp:32") }
    }

    @Test
    fun refusedCertificateWrongPasswordAndMissingProfile() {
        // An unknown profile id finishes the screen at once.
        assertTrue(start("gone").get().isFinishing)

        SecretStore(app).put("password.pc1", "wrong")
        val wrong = start().get()
        // A wrong saved password surfaces the engine's logon failure code in the status text.
        waitFor { shows(wrong, "Connection failed: ERRCONNECT_LOGON_FAILURE") }

        SecretStore(app).put("password.pc1", "secret")
        val refused = start().get()
        // Refusing the certificate question fails the connection with a TLS error.
        answer(AlertDialog.BUTTON_NEGATIVE)
        waitFor { shows(refused, "Connection failed: ERRCONNECT_TLS_CONNECT_FAILED") }

        // Leaving the screen with the question open answers it, so the engine thread ends.
        val before = engineThreads()
        val left = start()
        dialog()
        // Comparing thread sets isolates the thread started by this screen; single throws unless
        // there is exactly one.
        val engine = (engineThreads() - before).single()
        left.destroy()
        waitFor { !engine.isAlive }
    }

    /**
     * Engine threads are recognised by this thread name.
     */
    private fun engineThreads() = Thread.getAllStackTraces().keys.filter { it.name == "rdp-stand-in" }.toSet()

    @Test
    fun touchMapsToTheDesktopUnderZoomAndLongPressRightClicks() {
        val d = desktop(connected())
        // Zoom 2 checks that the mapping in onView still matches the view's own at a larger scale.
        d.zoom = 2f
        tap(d, onView(d, 100, 200))
        val held = onView(d, 120, 230)
        touch(d, MotionEvent.ACTION_DOWN, held)
        // Holding one second on the main looper's clock makes it a long press, sent as a right
        // click; pointerLog still holds the earlier tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        touch(d, MotionEvent.ACTION_UP, held)
        assertEquals(
            listOf("move 100,200", "left down 100,200", "left up 100,200", "move 120,230", "right down 120,230", "right up 120,230"),
            pointerLog,
        )
    }

    @Test
    fun speechIsTypedIntoThePcWithAndWithoutRewrite() {
        val a = connected()
        speak(a)
        // Without rewrite the raw transcript, filler "um" included, is typed.
        waitFor { ShadowLibFreeRDP.textField.toString() == "um hello world" && shows(a, "语音原文已输入") }

        val zhipu = ZhipuChatServer.start()
        // Consent, the rewrite URL and a key under "zhipu" are all set before the AI rewrite box
        // is ticked.
        app.getSharedPreferences("voice", 0).edit().putBoolean("consent", true).putString("polish_url", zhipu.url()).apply()
        SecretStore(app).put("zhipu", "sk-test")
        views(a.window.decorView).first { it is CheckBox && it.text == "AI rewrite" }.performClick()
        // Emptied so the next check sees only the rewritten text, with "um" dropped.
        ShadowLibFreeRDP.textField.setLength(0)
        speak(a)
        waitFor { ShadowLibFreeRDP.textField.toString() == "hello world" && shows(a, "语音已整理并输入") }
        zhipu.stop()
    }

    @Test
    fun remoteTextRefusedWithoutSwitchOrCopyAndUnconfirmedInsertKept() {
        val a = connected()
        clipboard.setPrimaryClip(ClipData.newPlainText("", "mine"))
        // Remote text arriving while sync is off and no copy was asked for leaves the phone
        // clipboard unchanged.
        a.clipboard("unasked")
        idle()
        assertEquals("mine", clipboard.primaryClip!!.getItemAt(0).text)

        // The link drops unnoticed: the typed speech is not confirmed.
        ShadowLibFreeRDP.linkDown = true
        speak(a)
        // Text the PC did not confirm is kept as "voice.draft" and offered in an editable dialog.
        waitFor { SecretStore(app).get("voice.draft") == "um hello world" }
        assertEquals("um hello world", views(dialog().window!!.decorView).filterIsInstance<EditText>().first().text.toString())
    }

    @Test
    fun voiceStaysUsableWhenTheLinkDropsBeforeTheSpeechIsHandled() {
        val a = connected()
        // Recognition ends after the link dropped: the speech is kept.
        speak(a)
        // The link drops after speaking but before the result is handled; the speech is kept as a
        // draft.
        a.state("disconnected")
        waitFor { SecretStore(app).get("voice.draft") == "um hello world" }
        a.state("connected")

        // The rewrite waits behind other work and starts after the link dropped.
        val zhipu = ZhipuChatServer.start()
        app.getSharedPreferences("voice", 0).edit().putBoolean("consent", true).putString("polish_url", zhipu.url()).apply()
        SecretStore(app).put("zhipu", "sk-test")
        views(a.window.decorView).first { it is CheckBox && it.text == "AI rewrite" }.performClick()
        // Reads the private executor behind the voice input so the test can hold it.
        val worker = field(field(a, "voice"), "worker") as ExecutorService
        val gate = CountDownLatch(1)
        // Blocks the worker so the rewrite queues behind this task.
        worker.execute { gate.await() }
        speak(a)
        waitFor { shows(a, "正在整理语音") }
        a.state("disconnected")
        gate.countDown()
        // Waits until an empty task submitted after the rewrite has finished, then idles so posted
        // results are applied.
        worker.submit {}.get()
        idle()
        a.state("connected")
        // Speaking again after reconnecting still types the rewritten text.
        speak(a)
        waitFor { ShadowLibFreeRDP.textField.toString() == "hello world" }
        zhipu.stop()
    }

    private fun field(owner: Any, name: String): Any =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)!!

    /** "um hello world" (tones 330, 440, 660 Hz) into the voice button, with the English model installed. */
    private fun speak(a: RdpActivity) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Token lines map the tones 330, 440 and 660 Hz to "um", "hello" and "world".
        installModel(app, SpeechModelLanguage.ENGLISH, "▁um 33\n▁hello 44\n▁world 66\n")
        SherpaModelStore.saveLanguage(app, SpeechModelLanguage.ENGLISH)
        // An engine another test left in the pool would hold that test's tokens.
        SherpaRecognizerPool.clear()
        // Three reads of each tone, then six of silence; mic.done marks that all were read.
        val mic = Mic(330, 330, 330, 440, 440, 440, 660, 660, 660, 0, 0, 0, 0, 0, 0)
        ShadowAudioRecord.setSource(mic)
        click(a, "Voice")
        waitFor { mic.done }
        // The second click stops listening and hands the speech on.
        click(a, "Voice")
    }
}
