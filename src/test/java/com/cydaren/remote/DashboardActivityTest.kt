/*
 * Exercises DashboardActivity's settings screens by tapping visible labels and pressing dialog
 * buttons. Each test then checks stored preferences, SecretStore values, toasts or what the screen
 * shows. The activity is built lazily on first use, and JUnit makes a new test instance per test,
 * so each test gets its own dashboard. Field lookups go through the latest dialog's window, and
 * label taps go through the settings window.
 */
package com.cydaren.remote

import android.app.AlertDialog
import android.text.method.PasswordTransformationMethod
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class DashboardActivityTest : MainActivityTestBase() {
    private val settings by lazy { Robolectric.buildActivity(DashboardActivity::class.java).setup().get() }
    /**
     * Matches only shown views with exactly this text, so these tests depend on the English
     * labels.
     */
    private fun tap(text: String) = click(settings.window.decorView, text)
    private fun shows(text: String) = views(settings.window.decorView).any { it is TextView && it.isShown && it.text == text }
    private fun inputs() = views(dialog().window!!.decorView).filterIsInstance<EditText>()
    /**
     * Idles after the click so dismissal and posted work finish before the assertions.
     */
    private fun press(button: Int) { dialog().getButton(button).performClick(); idle() }

    @Test fun languageChoiceSavedAndScreenRedrawn() {
        tap("App language")
        // The stored tag shows that item 1 of the list is zh-CN.
        shadowOf(dialog()).clickOnItem(1); idle()
        assertEquals("zh-CN", UiLanguage.manual(settings))
        // Both labels now read in Chinese, so the visible screen was rebuilt in the new language.
        assertTrue(shows("应用语言") && shows("关于小咩远程"))
    }

    @Test fun savedDraftsShownAndCleared() {
        // Both draft keys are filled so the dialog shows both sections, original speech first.
        SecretStore(settings).put("voice.interrupted", "open the report")
        SecretStore(settings).put("voice.draft", "type hello")
        tap("View saved speech drafts")
        assertEquals("Saved original speech", shadowOf(dialog()).title)
        assertEquals("Original speech\nopen the report\n\nCompatibility speech\ntype hello", inputs().single().text.toString())
        // The negative button clears both drafts, which then read back as empty strings.
        press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("" to "", SecretStore(settings).get("voice.interrupted") to SecretStore(settings).get("voice.draft"))
        tap("View saved speech drafts")
        // With nothing saved, the title changes.
        assertEquals("No saved speech", shadowOf(dialog()).title)
    }

    @Test fun aboutShowsNotices() {
        tap("About CydaRen Remote")
        // The notices file is read from the source tree, relative to the test's working directory.
        assertTrue(shadowOf(dialog()).message.endsWith(File("src/main/assets/OPEN_SOURCE_NOTICES.txt").readText()))
    }

    @Test fun advancedPageListsAddsEditsAndRemovesComputers() {
        tap("Advanced compatibility connection")
        // Two computers exist before anything is added; their ids, home and desk, are checked at
        // the end.
        assertTrue(shows("电脑 1") && shows("电脑 2"))
        tap("Add compatibility computer")
        inputs().zip(listOf("Lab", "bad address", "me")).forEach { (field, value) -> field.setText(value) }
        // An invalid address keeps the dialog open and shows a toast, so the entries can be
        // corrected in place.
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(dialog().isShowing)
        assertEquals("Check the name, computer address and username", ShadowToast.getTextOfLatestToast())
        // Only the address field changes; the name and username entered earlier are kept.
        inputs()[1].setText("lab.local")
        press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(dialog().isShowing)
        assertTrue(shows("Lab") && shows("lab.local"))
        tap("Edit computer")
        inputs()[0].setText("Lab 2")
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(shows("Lab 2"))
        tap("Remove computer")
        press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(shows("Lab 2"))
        // After removal only the two original ids remain, so the added computer left no stored
        // profile.
        assertEquals(listOf("home", "desk"), ComputerProfile.all(settings).map { it.id })
    }

    @Test fun serviceAddressDefaultRefusesHttpSavesHttps() {
        tap("Advanced compatibility connection")
        tap("Advanced service address")
        // With no stored address, the field starts with the default server URL.
        assertEquals(MainActivity.DEFAULT_SERVER_URL, inputs().single().text.toString())
        inputs().single().setText("http://plain.example")
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(dialog().isShowing)
        assertEquals("Enter a valid HTTPS service address", ShadowToast.getTextOfLatestToast())
        inputs().single().setText("https://mine.example/")
        press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(dialog().isShowing)
        // The address is saved without its trailing slash, under the key that launch in the test
        // base also writes.
        assertEquals("https://mine.example", settings.getSharedPreferences("MainActivity", 0).getString("server_url", null))
    }

    @Test fun voiceSettingsKeyAndConsent() {
        tap("Advanced compatibility connection")
        fun open() = tap("Compatibility voice settings")
        val voicePrefs = settings.getSharedPreferences("voice", 0)
        open()
        assertEquals("Zhipu API Key", inputs().single().hint)
        assertTrue(inputs().single().transformationMethod is PasswordTransformationMethod)
        // The surrounding spaces are trimmed before the key is stored.
        inputs().single().setText(" sk-123 ")
        views(dialog().window!!.decorView).filterIsInstance<CheckBox>().single().isChecked = true
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("sk-123" to true, SecretStore(settings).get("zhipu") to voicePrefs.getBoolean("consent", false))
        open()
        // Once a key is saved, the hint changes and the field starts blank.
        assertEquals("Saved; leave blank to keep the current key", inputs().single().hint)
        // Saving with the field blank keeps the stored key.
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("sk-123", SecretStore(settings).get("zhipu"))
        open()
        press(AlertDialog.BUTTON_NEUTRAL)
        // The neutral button clears both the key and the consent; reading consent with a default
        // of true shows it was written as false.
        assertEquals("" to false, SecretStore(settings).get("zhipu") to voicePrefs.getBoolean("consent", true))
    }
}
