package com.cydaren.remote

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.freerdp.freerdpcore.services.LibFreeRDP
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue

/**
 * The compatibility connection: one remote-desktop session with a saved computer, driven through
 * LibFreeRDP. Engine callbacks arrive on the engine's thread and reach the views through
 * runOnUiThread.
 */
class RdpActivity : Activity(), LibFreeRDP.Listener {
    private lateinit var profile: ComputerProfile
    private lateinit var desktop: DesktopView
    private lateinit var statusLine: TextView
    private var instance = 0L
    @Volatile private var connected = false
    // Touched on the UI thread only: resize replaces it, update draws into it.
    private var bitmap: Bitmap? = null
    // Set by RdpVoiceInput while a transcript is handled; touch and keyboard input are ignored.
    private var locked = false
    // "Copy from PC" makes the next remote text welcome even with automatic sync off.
    private var manualCopyPending = false
    // The last text taken from the PC, so putting it on the phone clipboard is not sent back.
    private var remoteText: String? = null
    private var voice: RdpVoiceInput? = null
    // The open engine question, closed at destroy so the engine thread waiting on it goes on.
    private var question: AlertDialog? = null
    // Voice text goes to the engine off the UI thread, one transcript after another.
    private val sender = Executors.newSingleThreadExecutor()
    private val ink = Color.rgb(243, 247, 255)
    private val green = Color.rgb(85, 213, 170)
    private val clipboardManager by lazy { getSystemService(ClipboardManager::class.java)!! }
    private val phoneClipChanged = ClipboardManager.OnPrimaryClipChangedListener {
        if (autoSync() && phoneClipboard() != remoteText) sendPhoneClipboard()
    }

    private fun tr(chinese: String, english: String) = UiLanguage.text(this, chinese, english)
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(android.R.style.Theme_Material_NoActionBar)
        super.onCreate(savedInstanceState)
        // The profile may have been removed while this screen was away; there is nothing to connect.
        profile = ComputerProfile.all(this).firstOrNull { it.id == intent.getStringExtra("computer") }
            ?: return finish()
        window.statusBarColor = Color.rgb(12, 21, 38)
        desktop = DesktopView(this)
        statusLine = TextView(this).apply {
            setTextColor(Color.rgb(172, 192, 218))
            textSize = 13f
            setPadding(dp(12), dp(4), dp(12), dp(4))
        }
        val aiPolishBox = CheckBox(this).apply {
            text = tr("AI 整理", "AI rewrite")
            setTextColor(ink)
            buttonTintList = ColorStateList.valueOf(green)
            isChecked = aiPolish()
            setOnCheckedChangeListener { _, on ->
                getSharedPreferences("voice", MODE_PRIVATE).edit().putBoolean("ai_polish.${profile.id}", on).apply()
            }
        }
        val tools = LinearLayout(this).apply {
            setPadding(dp(8), dp(6), dp(8), 0)
            addView(button(tr("键盘", "Keyboard")) {
                desktop.requestFocus()
                getSystemService(InputMethodManager::class.java)?.showSoftInput(desktop, 0)
            })
            // The voice panel: the voice button and this computer's AI rewrite switch.
            addView(LinearLayout(this@RdpActivity).apply {
                background = GradientDrawable().apply {
                    setColor(Color.rgb(23, 41, 66)); cornerRadius = dp(22).toFloat()
                }
                addView(button(tr("语音", "Voice")) { voice?.start() })
                addView(aiPolishBox)
            })
            addView(button(tr("剪贴板", "Clipboard")) { clipboardSettings() })
            addView(button(tr("画质", "Quality")) { qualitySettings() })
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(12, 21, 38))
            addView(HorizontalScrollView(this@RdpActivity).apply { addView(tools) })
            addView(statusLine)
            addView(desktop, LinearLayout.LayoutParams(-1, 0, 1f))
        })
        voice = RdpVoiceInput(
            this,
            { connected },
            ::aiPolish,
            { text, done ->
                // Confirmed only when every code point went down and up while connected; `all`
                // stops at the first event that did not.
                sender.execute {
                    done(text.codePoints().toArray().all { code ->
                        connected && unicode(code)
                    })
                }
            },
            ::showStatus,
            { locked = it },
        )
        clipboardManager.addPrimaryClipChangedListener(phoneClipChanged)
        LibFreeRDP.loadError?.let {
            showStatus(tr("远程桌面组件未能加载：", "The remote desktop engine did not load: ") + it)
            return
        }
        instance = LibFreeRDP.freerdp_new(this)
        LibFreeRDP.attach(instance, this)
        // The saved password is passed only when there is one; otherwise the engine asks
        // through authenticate. The quality is read now, so a change applies from the next
        // connection.
        val password = SecretStore(this).get("password.${profile.id}")
        val metrics = resources.displayMetrics
        LibFreeRDP.freerdp_parse_arguments(instance, listOfNotNull(
            "freerdp",
            "/v:${profile.address}",
            "/u:${profile.username}",
            password.takeIf { it.isNotEmpty() }?.let { "/p:$it" },
            "/size:${metrics.widthPixels}x${metrics.heightPixels}",
            "/bpp:${quality()}",
        ).toTypedArray())
        LibFreeRDP.freerdp_connect(instance)
    }

    private fun button(title: String, action: () -> Unit) = Button(this).apply {
        text = title
        isAllCaps = false
        setTextColor(ink)
        background = GradientDrawable().apply {
            setColor(Color.rgb(39, 58, 88)); cornerRadius = dp(22).toFloat()
        }
        minHeight = dp(44)
        setOnClickListener { action() }
    }

    private fun showStatus(text: String) = runOnUiThread { statusLine.text = text }

    override fun state(event: String) {
        connected = event == "connected"
        // The engine's last error is read here, on its own thread, before the UI shows it.
        val error = if (event == "failed") LibFreeRDP.freerdp_get_last_error_string(instance) else ""
        showStatus(when (event) {
            "connecting" -> tr("正在连接${profile.title}…", "Connecting to ${profile.title}…")
            "connected" -> tr("已连接${profile.title}", "Connected to ${profile.title}")
            "failed" -> tr("连接失败：", "Connection failed: ") + error
            "disconnecting" -> tr("正在断开…", "Disconnecting…")
            "disconnected" -> tr("已断开", "Disconnected")
            else -> event
        })
    }

    override fun resize(width: Int, height: Int) = runOnUiThread {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        desktop.invalidate()
    }

    override fun update(x: Int, y: Int, width: Int, height: Int) = runOnUiThread {
        bitmap?.let { LibFreeRDP.freerdp_update_graphics(instance, it, x, y, width, height) }
        desktop.invalidate()
    }

    // The engine thread waits here while the UI thread shows the question. Closing the dialog
    // without a choice, or leaving the screen, answers 0; a button's answer arrives first and wins.
    private fun ask(build: ((Int) -> Unit) -> AlertDialog.Builder): Int {
        val answer = LinkedBlockingQueue<Int>()
        runOnUiThread { question = build { answer.add(it) }.setOnDismissListener { answer.add(0) }.show() }
        return answer.take()
    }

    override fun authenticate(username: StringBuilder, password: StringBuilder, domain: StringBuilder): Boolean =
        ask { answer ->
            val field = EditText(this).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                hint = tr("Windows 密码", "Windows password")
            }
            val remember = CheckBox(this).apply { text = tr("记住密码", "Remember password") }
            AlertDialog.Builder(this)
                .setTitle(tr("${username}的密码", "Password for $username"))
                .setView(LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(24), dp(8), dp(24), 0)
                    addView(field); addView(remember)
                })
                .setNegativeButton(tr("取消", "Cancel"), null)
                .setPositiveButton(tr("连接", "Connect")) { _, _ ->
                    password.setLength(0)
                    password.append(field.text)
                    if (remember.isChecked) SecretStore(this).put("password.${profile.id}", field.text.toString())
                    answer(1)
                }
        } == 1

    override fun certificate(host: String, port: Long, commonName: String, fingerprint: String, changed: Boolean): Int =
        ask { answer ->
            AlertDialog.Builder(this)
                .setTitle(
                    if (changed) tr("电脑证书已变化", "The computer's certificate changed")
                    else tr("验证电脑证书", "Verify the computer's certificate")
                )
                .setMessage("$host:$port\n$commonName\n" + tr("指纹：", "Fingerprint: ") + fingerprint)
                .setNegativeButton(tr("拒绝", "Refuse")) { _, _ -> answer(0) }
                .setNeutralButton(tr("仅本次信任", "Trust this session")) { _, _ -> answer(2) }
                .setPositiveButton(tr("始终信任", "Always trust")) { _, _ -> answer(1) }
        }

    private fun aiPolish() =
        getSharedPreferences("voice", MODE_PRIVATE).getBoolean("ai_polish.${profile.id}", false)

    private fun autoSync() =
        getSharedPreferences("clipboard", MODE_PRIVATE).getBoolean("phone_to_pc.${profile.id}", false)

    private fun phoneClipboard() = clipboardManager.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString()

    private fun sendPhoneClipboard() {
        val text = phoneClipboard()
        if (!connected || text.isNullOrEmpty()) return showStatus(tr("没有可发送的剪贴板内容", "Nothing to send from the phone clipboard"))
        LibFreeRDP.freerdp_send_clipboard_data(instance, text)
    }

    override fun clipboardFormatListResponse(accepted: Boolean) = showStatus(
        if (accepted) tr("电脑已收到手机剪贴板", "The PC received the phone clipboard")
        else tr("电脑拒绝了手机剪贴板", "The PC refused the phone clipboard")
    )

    override fun clipboard(text: String) = runOnUiThread {
        if (!RdpClipboardPolicy.canReceiveRemoteText(autoSync(), manualCopyPending)) return@runOnUiThread
        manualCopyPending = false
        remoteText = text
        clipboardManager.setPrimaryClip(ClipData.newPlainText("PC", text))
        showStatus(tr("已复制电脑剪贴板", "Copied the PC clipboard"))
    }

    private fun clipboardSettings() {
        val prefs = getSharedPreferences("clipboard", MODE_PRIVATE)
        val sync = CheckBox(this).apply {
            text = tr("自动同步手机剪贴板到电脑", "Sync clipboard automatically")
            isChecked = autoSync()
            setOnCheckedChangeListener { _, on -> prefs.edit().putBoolean("phone_to_pc.${profile.id}", on).apply() }
        }
        AlertDialog.Builder(this)
            .setTitle(tr("剪贴板", "Clipboard"))
            .setView(LinearLayout(this).apply { setPadding(dp(24), dp(8), dp(24), 0); addView(sync) })
            .setPositiveButton(tr("发送手机剪贴板", "Send phone clipboard")) { _, _ -> sendPhoneClipboard() }
            .setNeutralButton(tr("从电脑复制", "Copy from PC")) { _, _ ->
                // Pending before Ctrl+C goes out, since the PC may announce its clipboard at once.
                manualCopyPending = true
                listOf(CTRL to true, C to true, C to false, CTRL to false).forEach { (code, down) ->
                    LibFreeRDP.freerdp_send_key_event(instance, code, down)
                }
            }
            .setNegativeButton(tr("关闭", "Close"), null)
            .show()
    }

    // Picture quality per computer, as the colour depth passed with /bpp:.
    private val qualityLevels = listOf(16, 24, 32)
    private fun quality() = getSharedPreferences("display", MODE_PRIVATE).getInt(profile.id, 24)

    private fun qualitySettings() {
        AlertDialog.Builder(this)
            .setTitle(tr("画质（下次连接生效）", "Picture quality (from the next connection)"))
            .setSingleChoiceItems(
                arrayOf(tr("流畅 · 16 位", "Smooth · 16-bit"), tr("均衡 · 24 位", "Balanced · 24-bit"), tr("清晰 · 32 位", "Sharp · 32-bit")),
                qualityLevels.indexOf(quality()),
            ) { dialog, which ->
                getSharedPreferences("display", MODE_PRIVATE).edit().putInt(profile.id, qualityLevels[which]).apply()
                showStatus(tr("画质将在下次连接时生效", "The picture quality applies from the next connection"))
                dialog.dismiss()
            }
            .show()
    }

    private fun typeText(text: String) {
        if (locked) return
        text.codePoints().forEach { unicode(it) }
    }

    // One code point down and up; false when the engine did not take either event.
    private fun unicode(code: Int) = LibFreeRDP.freerdp_send_unicodekey_event(instance, code, true) &&
        LibFreeRDP.freerdp_send_unicodekey_event(instance, code, false)

    private fun key(scancode: Int) {
        if (locked) return
        LibFreeRDP.freerdp_send_key_event(instance, scancode, true)
        LibFreeRDP.freerdp_send_key_event(instance, scancode, false)
    }

    private fun cursor(x: Int, y: Int, flags: Int) = LibFreeRDP.freerdp_send_cursor_event(instance, x, y, flags)

    @Deprecated("Activity back navigation")
    override fun onBackPressed() {
        AlertDialog.Builder(this)
            .setTitle(tr("断开${profile.title}？", "Disconnect from ${profile.title}?"))
            .setPositiveButton(tr("断开", "Disconnect")) { _, _ ->
                if (instance != 0L) LibFreeRDP.freerdp_disconnect(instance)
                finish()
            }
            .setNegativeButton(tr("继续使用", "Keep using"), null)
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        voice?.permissionResult(requestCode, grantResults)
    }

    // The engine stops drawing while the screen is away.
    override fun onPause() {
        if (instance != 0L) LibFreeRDP.freerdp_set_display_visible(instance, false)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (instance != 0L) LibFreeRDP.freerdp_set_display_visible(instance, true)
    }

    override fun onDestroy() {
        question?.dismiss()
        voice?.close()
        sender.shutdown()
        clipboardManager.removePrimaryClipChangedListener(phoneClipChanged)
        // Joining the engine thread can take a while, so the session ends off the UI thread.
        val session = instance
        if (session != 0L) Thread {
            LibFreeRDP.freerdp_disconnect(session)
            LibFreeRDP.detach(session)
            LibFreeRDP.freerdp_join_and_free(session)
        }.start()
        super.onDestroy()
    }

    /**
     * The remote desktop, fitted to the view times `zoom` and panned within bounds. One finger is
     * the mouse: tap = left click, long press = right click, drag = left drag. Two fingers pinch
     * (DesktopScaleListener) and pan; `multi` keeps such a gesture from clicking until all fingers
     * lift.
     */
    inner class DesktopView(context: Context) : View(context) {
        var zoom = 1.0f
        var multi = false
        private var panX = 0f
        private var panY = 0f
        private var focusX = Float.NaN
        private var focusY = 0f
        private var downX = 0f
        private var downY = 0f
        private var dragging = false
        private var longPressed = false
        private val scaler = ScaleGestureDetector(context, DesktopScaleListener(this))
        private var pressPoint = 0 to 0
        private val longPress = Runnable {
            longPressed = true
            val (x, y) = pressPoint
            cursor(x, y, MOVE); cursor(x, y, DOWN or RIGHT); cursor(x, y, RIGHT)
        }

        init {
            isFocusable = true
            isFocusableInTouchMode = true
        }

        // Scale, left and top of the drawn desktop. It starts centred; the pan is clamped so the
        // desktop never leaves the view's edge once it is larger than the view.
        private fun frame(image: Bitmap): Triple<Float, Float, Float> {
            val scale = minOf(width / image.width.toFloat(), height / image.height.toFloat()) * zoom
            val spareX = maxOf(0f, (image.width * scale - width) / 2)
            val spareY = maxOf(0f, (image.height * scale - height) / 2)
            panX = panX.coerceIn(-spareX, spareX)
            panY = panY.coerceIn(-spareY, spareY)
            return Triple(scale, (width - image.width * scale) / 2 + panX, (height - image.height * scale) / 2 + panY)
        }

        override fun onDraw(canvas: Canvas) {
            val image = bitmap ?: return
            val (scale, left, top) = frame(image)
            canvas.drawBitmap(image, null, RectF(left, top, left + image.width * scale, top + image.height * scale), null)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (locked) return true
            scaler.onTouchEvent(event)
            val image = bitmap ?: return true
            val (scale, left, top) = frame(image)
            val x = ((event.x - left) / scale).toInt().coerceIn(0, image.width - 1)
            val y = ((event.y - top) / scale).toInt().coerceIn(0, image.height - 1)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x; downY = event.y
                    dragging = false; longPressed = false
                    pressPoint = x to y
                    postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
                }
                MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                    // A second finger ends any click or drag; the pan restarts from the new focus.
                    if (dragging) cursor(x, y, LEFT)
                    multi = true; dragging = false; focusX = Float.NaN
                    removeCallbacks(longPress)
                }
                MotionEvent.ACTION_MOVE -> if (multi) {
                    val fx = (0 until event.pointerCount).map(event::getX).average().toFloat()
                    val fy = (0 until event.pointerCount).map(event::getY).average().toFloat()
                    if (!focusX.isNaN()) { panX += fx - focusX; panY += fy - focusY; invalidate() }
                    focusX = fx; focusY = fy
                } else if (!longPressed) {
                    if (!dragging && Math.hypot((event.x - downX).toDouble(), (event.y - downY).toDouble()) >
                        ViewConfiguration.get(context).scaledTouchSlop) {
                        dragging = true
                        removeCallbacks(longPress)
                        val (px, py) = pressPoint
                        cursor(px, py, MOVE); cursor(px, py, DOWN or LEFT)
                    }
                    if (dragging) cursor(x, y, MOVE)
                }
                MotionEvent.ACTION_UP -> {
                    removeCallbacks(longPress)
                    when {
                        multi -> multi = false
                        dragging -> cursor(x, y, LEFT)
                        !longPressed -> { cursor(x, y, MOVE); cursor(x, y, DOWN or LEFT); cursor(x, y, LEFT) }
                    }
                }
            }
            return true
        }

        override fun onCheckIsTextEditor() = true

        // The soft keyboard's text goes as unicode key events; Enter and Backspace as scancodes.
        override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
            return object : BaseInputConnection(this, false) {
                override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                    typeText(text.toString()); return true
                }

                override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                    repeat(beforeLength) { key(BACKSPACE) }; return true
                }

                override fun sendKeyEvent(event: KeyEvent): Boolean {
                    if (event.action == KeyEvent.ACTION_DOWN) when (event.keyCode) {
                        KeyEvent.KEYCODE_ENTER -> key(ENTER)
                        KeyEvent.KEYCODE_DEL -> key(BACKSPACE)
                        else -> event.unicodeChar.takeIf { it != 0 }?.let { typeText(String(Character.toChars(it))) }
                    }
                    return true
                }
            }
        }
    }

    private companion object {
        // RDP pointer flags and scancodes.
        const val MOVE = 0x0800
        const val DOWN = 0x8000
        const val LEFT = 0x1000
        const val RIGHT = 0x2000
        const val ENTER = 0x1C
        const val BACKSPACE = 0x0E
        const val CTRL = 0x1D
        const val C = 0x2E
    }
}
