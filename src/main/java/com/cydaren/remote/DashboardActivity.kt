/*
 * Builds a settings screen entirely in code, with two pages chosen by advancedCompatibility: the
 * main settings page and a page of saved compatibility computer profiles. render() throws away and
 * rebuilds the whole view tree each time. The dialogs opened from it write to preferences,
 * SecretStore, ComputerProfile or SherpaModelStore, and most of them call render() afterwards so
 * the screen matches the stored state. Installing a speech model goes from localSpeechModel to
 * downloadLocalSpeechModel. That method runs a single-thread worker whose progress is posted back
 * to the UI thread. The worker, the cancel handlers and onDestroy share modelDialogCancelled and
 * modelDownloadExecutor. Other activities enter through offerLocalSpeechModel, which passes intent
 * extras; when returnToRemoteVoice is set, the activity finishes after the install attempt instead
 * of staying on the settings page.
 */
package com.cydaren.remote

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class DashboardActivity : Activity() {
    /**
     * True when the activity was opened to install a model for remote voice input. In that case a
     * finished, cancelled or failed download closes the activity instead of returning to the
     * settings page.
     */
    private var returnToRemoteVoice = false
    /**
     * Selects which page render() builds; false is the main settings page.
     */
    private var advancedCompatibility = false
    /**
     * Each download replaces this with its own worker, so the cancel handlers and onDestroy can
     * interrupt it with shutdownNow. It still points at the last executor after that executor has
     * shut down.
     */
    private var modelDownloadExecutor: ExecutorService? = null
    /**
     * Atomic because posted progress callbacks from the worker read it while the UI thread sets it
     * on cancel or destroy. Each new download resets it to false.
     */
    private val modelDialogCancelled = AtomicBoolean(false)
    /**
     * Light text colour used by labels, buttons and inputs; green is the accent for the connect
     * button and the progress bar.
     */
    private val ink = Color.rgb(243, 247, 255)
    private val green = Color.rgb(85, 213, 170)

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(android.R.style.Theme_Material_NoActionBar)
        super.onCreate(savedInstanceState)
        // The page is restored only from saved state, so a fresh launch always opens on the main
        // settings page.
        advancedCompatibility = savedInstanceState?.getBoolean("advanced_compatibility", false) ?: false
        // The flag is copied into a field before its extra is removed, and kept in the saved
        // state so a recreated activity still reports back.
        returnToRemoteVoice = intent.getBooleanExtra(RETURN_TO_REMOTE_VOICE, false) ||
            savedInstanceState?.getBoolean(RETURN_TO_REMOTE_VOICE, false) == true
        intent.removeExtra(RETURN_TO_REMOTE_VOICE)
        // The UI is built before any dialog is posted, so the dialogs open over the settings page.
        render()
        val openLocalModel = intent.getBooleanExtra(OPEN_LOCAL_SPEECH_MODEL, false)
        val downloadLocalModel = intent.getBooleanExtra(DOWNLOAD_LOCAL_SPEECH_MODEL, false)
        // Removing the extras means a later read of the same intent finds nothing. The
        // savedInstanceState == null check below also stops a recreated activity from opening the
        // dialog again.
        intent.removeExtra(OPEN_LOCAL_SPEECH_MODEL)
        intent.removeExtra(DOWNLOAD_LOCAL_SPEECH_MODEL)
        // Posting to the decor view delays the dialog until the content view is attached. When
        // both extras are set, the download branch wins.
        if (savedInstanceState == null && (openLocalModel || downloadLocalModel)) window.decorView.post {
            // The activity may have started finishing between the post and this run, so the check
            // guards the dialog.
            if (isFinishing || isDestroyed) return@post
            if (downloadLocalModel) {
                // While a removal is running, only a toast appears. The activity stays open and no
                // result is set.
                if (SherpaModelStore.isRemoving()) {
                    Toast.makeText(
                        this,
                        tr("模型正在删除，请稍后重新安装", "The model is being removed. Try installing again shortly."),
                        Toast.LENGTH_LONG
                    ).show()
                } else if (!SherpaModelStore.isInstalled(this)) {
                    // A missing model goes straight to the download dialog and skips the
                    // explanation dialog shown by localSpeechModel.
                    downloadLocalSpeechModel()
                } else {
                    Toast.makeText(
                        this,
                        tr("模型已就绪，正在返回语音输入", "The model is ready. Returning to voice input."),
                        Toast.LENGTH_LONG
                    ).show()
                    // The model is already present, so a caller waiting for remote voice gets
                    // RESULT_OK at once. Otherwise the settings page stays.
                    if (returnToRemoteVoice) { setResult(RESULT_OK); finish() }
                }
            } else localSpeechModel()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The page choice and returnToRemoteVoice survive recreation.
        outState.putBoolean("advanced_compatibility", advancedCompatibility)
        outState.putBoolean(RETURN_TO_REMOTE_VOICE, returnToRemoteVoice)
        super.onSaveInstanceState(outState)
    }

    @Deprecated("Activity back navigation")
    override fun onBackPressed() {
        // On the advanced page, back returns to the main page; only on the main page does it leave
        // the activity.
        if (advancedCompatibility) {
            // Leave the advanced page before leaving the activity.
            advancedCompatibility = false
            render()
        } else super.onBackPressed()
    }

    /**
     * Converts dp to pixels and truncates the result. For example, 22 at density 2.75 gives 60.5,
     * which becomes 60.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    /**
     * Picks between the Chinese and English text through UiLanguage for this activity.
     */
    private fun tr(chinese: String, english: String) = UiLanguage.text(this, chinese, english)
    /**
     * The English name is the same in both languages; the other two names go through tr.
     */
    private fun speechName(value: SpeechModelLanguage) = when (value) {
        SpeechModelLanguage.CHINESE -> tr("中文", "Chinese")
        SpeechModelLanguage.ENGLISH -> "English"
        SpeechModelLanguage.MULTILINGUAL -> tr("多语言", "Multilingual")
    }

    /**
     * Gives decimal megabytes with one decimal place. Locale.ROOT keeps the decimal point as '.';
     * for example, 41_500_000 bytes gives "41.5". The download dialog divides by 1_048_576
     * instead, so its figures are smaller for the same byte count.
     */
    private fun speechSize(value: SpeechModelLanguage): String =
        String.format(Locale.ROOT, "%.1f", SherpaModelStore.totalBytes(value) / 1_000_000.0)

    /**
     * TextView.textSize is given in sp, so the size arguments used across this screen scale with
     * the user's font setting.
     */
    private fun label(value: String, size: Float, color: Int = ink) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
    }

    /**
     * Rounded background shared by buttons and profile cards. Each call makes a new drawable, so
     * changing one view's background leaves the others alone.
     */
    private fun panel(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(22).toFloat()
    }

    /**
     * isAllCaps is turned off so labels keep their mixed case. Call sites may still override the
     * colour and background, as the connect button does.
     */
    private fun button(title: String, action: () -> Unit) = Button(this).apply {
        text = title
        isAllCaps = false
        setTextColor(ink)
        background = panel(Color.rgb(39, 58, 88))
        minHeight = dp(48)
        setOnClickListener { action() }
    }

    /**
     * setContentView replaces the previous tree, so every call rebuilds from the current stored
     * state. Click lambdas capture values as they were when the tree was built.
     */
    private fun render() {
        window.statusBarColor = Color.rgb(12, 21, 38)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(32), dp(24), dp(24))
            setBackgroundColor(Color.rgb(12, 21, 38))
        }
        root.addView(label(
            if (advancedCompatibility) tr("高级兼容连接", "Advanced compatibility connection") else tr("设置", "Settings"),
            32f
        ).apply { setTypeface(null, Typeface.BOLD) })
        // The back button's lambda keeps a copy of the page it was built for, so it acts on that
        // page even after the field changes.
        val inCompatibility = advancedCompatibility
        root.addView(button(
            if (inCompatibility) tr("返回设置", "Back to settings") else tr("返回", "Back")
        ) {
            // On the advanced page, back goes to the main page; on the main page, it closes the
            // activity.
            if (inCompatibility) {
                advancedCompatibility = false
                render()
            } else finish()
        }.apply { setPadding(0, dp(8), 0, dp(12)) })

        if (inCompatibility) {
            root.addView(button(tr("高级服务地址", "Advanced service address")) { serviceSettings() })
            root.addView(label(
                tr(
                    "已有兼容连接配置可在这里使用。连接需要电脑地址、Windows 账户及已配置的 Tailscale 网络。",
                    "Existing compatibility connections are available here. You need the computer address, a Windows account and a configured Tailscale network."
                ),
                14f,
                Color.rgb(172, 192, 218)
            ).apply { setPadding(0, dp(12), 0, dp(16)) })
            // One card per stored profile, in the order ComputerProfile.all returns them.
            ComputerProfile.all(this).forEach { profile ->
                root.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    background = panel(Color.rgb(23, 41, 66))
                    setPadding(dp(20), dp(20), dp(20), dp(16))
                    addView(label(profile.title, 23f).apply { setTypeface(null, Typeface.BOLD) })
                    addView(label(
                        profile.address.ifBlank {
                            tr("尚未设置连接地址", "No connection address set")
                        },
                        14f,
                        Color.rgb(172, 192, 218)
                    ).apply {
                        setPadding(0, dp(8), 0, dp(18))
                    })
                    addView(button(tr("连接桌面", "Connect desktop")) {
                        // A profile with no address or no username opens the editor instead of
                        // connecting. Otherwise RdpActivity receives only the profile id, under
                        // the "computer" extra.
                        if (profile.address.isBlank() || profile.username.isBlank()) edit(profile)
                        else startActivity(Intent(this@DashboardActivity, RdpActivity::class.java).putExtra("computer", profile.id))
                    }.apply {
                        setTextColor(Color.rgb(8, 37, 29))
                        background = panel(green)
                    }, LinearLayout.LayoutParams(-1, dp(52)))
                    addView(button(tr("编辑电脑", "Edit computer")) { edit(profile) })
                    addView(button(tr("删除电脑", "Remove computer")) {
                        AlertDialog.Builder(this@DashboardActivity)
                            .setTitle(tr("删除${profile.title}？", "Remove ${profile.title}?"))
                            .setMessage(tr("会同时删除这台电脑保存的 Windows 密码、画质和剪贴板设置。", "The saved Windows password, video quality and clipboard settings for this computer will also be removed."))
                            .setNegativeButton(tr("取消", "Cancel"), null)
                            .setPositiveButton(tr("删除", "Remove")) { _, _ ->
                                ComputerProfile.delete(this@DashboardActivity, profile.id)
                                // Rebuilding after the delete removes the card from the screen.
                                render()
                            }.show()
                    })
                }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(18) })
            }
            // Passing null makes edit create a new profile with a fresh random id.
            root.addView(button(tr("添加兼容连接电脑", "Add compatibility computer")) { edit(null) })
            root.addView(label(
                tr(
                    "兼容连接无法自动读取远端应用类型；AI 界面请手动启用语音整理，游戏时切回原文。",
                    "Compatibility connections cannot detect the remote app type. Turn on AI rewrite manually in AI apps, and use the original transcript in games."
                ),
                14f,
                Color.rgb(172, 192, 218)
            ).apply { setPadding(0, dp(14), 0, dp(4)) })
            root.addView(button(tr("兼容连接的语音设置", "Compatibility voice settings")) { voiceSettings() })
        } else {
            root.addView(button(tr("应用语言", "App language")) { languageSettings() })
            root.addView(label(
                tr(
                    "语音模型随应用语言选择：中文和英语使用轻量流式模型；其他支持的语言使用多语言本机模型，录音结束后转写且占用较多资源。模型单线程运行并在闲置后释放内存。AI 整理授权在远控语音面板中设置。",
                    "Speech follows the app language: Chinese and English use lightweight streaming models; other supported languages use multilingual on-device recognition after recording and need more resources. Models use one thread and release memory after idle. AI rewrite consent is set in the remote voice panel."
                ),
                16f,
                Color.rgb(172, 192, 218)
            ).apply { setPadding(0, dp(8), 0, dp(8)) })
            // Read once per render; the same value feeds both speech buttons below.
            val selectedLanguage = SherpaModelStore.selectedLanguage(this)
            root.addView(
                button(tr("语音识别语言 · ", "Speech language · ") + speechName(selectedLanguage)) {
                    speechLanguageSettings()
                }
            )
            val sizeMb = speechSize(selectedLanguage)
            // Removal is checked first, so during a removal the button shows the removing state
            // even if the files still count as installed.
            root.addView(button(
                when {
                    SherpaModelStore.isRemoving() ->
                        tr("本机语音模型 · 正在删除…", "Speech model · removing…")
                    SherpaModelStore.isInstalled(this, selectedLanguage) ->
                        tr(
                            "本机语音识别模型已安装 · ",
                            "On-device speech model installed · "
                        ) + speechName(selectedLanguage)
                    else ->
                        tr(
                            "安装本机",
                            "Install on-device "
                        ) + speechName(selectedLanguage) +
                            tr(
                                "语音模型（约 ",
                                " speech model (about "
                            ) + sizeMb + " MB)"
                }
            ) { localSpeechModel() }.apply { isEnabled = !SherpaModelStore.isRemoving() })
            root.addView(button(tr("查看保留的语音原文", "View saved speech drafts")) { showVoiceDrafts() })
            root.addView(button(tr("关于小咩远程", "About CydaRen Remote")) { about() })
            // Switches to the advanced page by rebuilding the whole tree.
            root.addView(button(tr("高级兼容连接", "Advanced compatibility connection")) {
                advancedCompatibility = true
                render()
            })
        }
        setContentView(ScrollView(this).apply { addView(root) })
    }

    /**
     * Offers "auto" followed by each entry of UiLanguage.locales. zh-CN and en have fixed labels;
     * every other tag is shown with its display name in its own language.
     */
    private fun languageSettings() {
        val values = listOf("auto") + UiLanguage.locales
        val labels = values.map { when (it) {
            "auto" -> "Auto · IP / system · 自动"
            "zh-CN" -> "简体中文 (zh-CN) · 已翻译"
            "en" -> "English (en) · translated"
            else -> "${Locale.forLanguageTag(it).getDisplayName(Locale.forLanguageTag(it))} ($it) · English UI fallback"
        } }.toTypedArray()
        // A null manual choice maps to "auto". A stored tag not in the list gives indexOf -1, and
        // coerceAtLeast turns that into 0, so the Auto row is checked.
        val checked = values.indexOf(UiLanguage.manual(this) ?: "auto").coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(tr("应用语言", "App language"))
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                UiLanguage.choose(this, values[which].takeIf { it != "auto" })
                // Clears the recognizer pool, so no recognizer created before the language change
                // is reused.
                SherpaRecognizerPool.clear()
                // Sets a result for any caller that started this activity for one; the activity
                // itself stays open.
                setResult(RESULT_OK)
                dialog.dismiss()
                render()
            }
            .setNegativeButton(tr("取消", "Cancel"), null)
            .show()
    }

    /**
     * Reads the current value from the "speech" preferences directly but writes it through
     * SherpaModelStore.saveLanguage. Stored "zh", "en" and "multi" map to rows 1 to 3; anything
     * else, including "auto", checks row 0.
     */
    private fun speechLanguageSettings() {
        val preferences = getSharedPreferences("speech", MODE_PRIVATE)
        val current = preferences.getString("recognition_language", "auto")
        AlertDialog.Builder(this)
            .setTitle(tr("语音识别语言", "Speech recognition language"))
            .setSingleChoiceItems(
                arrayOf(
                    tr("自动跟随应用语言", "Follow app language"),
                    "中文",
                    "English",
                    tr("多语言 · 跟随应用语言", "Multilingual · follow app language")
                ),
                when (current) { "zh" -> 1; "en" -> 2; "multi" -> 3; else -> 0 }
            ) { dialog, which ->
                SherpaModelStore.saveLanguage(
                    this,
                    when (which) {
                        1 -> SpeechModelLanguage.CHINESE
                        2 -> SpeechModelLanguage.ENGLISH
                        3 -> SpeechModelLanguage.MULTILINGUAL
                        else -> null
                    }
                )
                dialog.dismiss()
                render()
                // Offer to install the newly selected model if it is missing,
                // once the current dialog has gone.
                if (!SherpaModelStore.isInstalled(this)) {
                    window.decorView.post {
                        if (!isFinishing && !isDestroyed) localSpeechModel()
                    }
                }
            }
            .setNegativeButton(tr("取消", "Cancel"), null)
            .show()
    }

    /**
     * Reads two stored texts and drops any that are blank. Each remaining text is shown as a
     * heading line followed by its content, with a blank line between entries. If both are blank,
     * the body is empty and the title says no speech is saved.
     */
    private fun showVoiceDrafts() {
        val secrets = SecretStore(this)
        val interrupted = secrets.get("voice.interrupted")
        val drafts = secrets.get("voice.draft")
        val body = listOf(
            tr("语音原文", "Original speech") to interrupted,
            tr("兼容连接语音原文", "Compatibility speech") to drafts
        ).filter { it.second.isNotBlank() }.joinToString("\n\n") { "${it.first}\n${it.second}" }
        // An EditText lets the text be selected and copied; changes made in it are never saved
        // back.
        val text = EditText(this).apply {
            setText(body)
            setTextColor(ink)
            setBackgroundColor(Color.rgb(16, 32, 57))
            minLines = 3
            setTextIsSelectable(true)
        }
        AlertDialog.Builder(this)
            .setTitle(
                if (body.isEmpty()) tr("暂无保留的语音", "No saved speech") else tr("保留的语音原文", "Saved original speech")
            )
            .setView(text)
            .setPositiveButton(tr("关闭", "Close"), null)
            .setNegativeButton(tr("清除本机保留原文", "Clear saved speech on this phone")) { _, _ ->
                secrets.put("voice.interrupted.id", ""); secrets.put("voice.interrupted", ""); secrets.put("voice.draft", "")
            }
            .show()
    }

    /**
     * The address is stored in MainActivity's server preferences under "server_url"; the default
     * is shown when nothing is saved.
     */
    private fun serviceSettings() {
        val preferences = getSharedPreferences(MainActivity.SERVER_PREFERENCES, MODE_PRIVATE)
        val input = EditText(this).apply {
            hint = tr("HTTPS 服务地址", "HTTPS service address")
            setTextColor(ink); setHintTextColor(Color.rgb(172, 192, 218)); setSingleLine()
            setText(preferences.getString("server_url", MainActivity.DEFAULT_SERVER_URL))
        }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(23, 41, 66))
            setPadding(dp(24), dp(8), dp(24), dp(12))
            addView(label(
                tr(
                    "默认连接小咩远程服务。修改后返回主页面会断开当前远控并重新打开；请只填写你信任的 HTTPS 服务地址。",
                    "The app connects to CydaRen Remote by default. Changing this address restarts the main page and disconnects the current session. Enter only an HTTPS service address you trust."
                ),
                15f
            ))
            addView(input)
        }
        // The buttons are created with null listeners and given real ones in setOnShowListener.
        // This keeps the dialog open on invalid input and when Restore default is pressed, since
        // AlertDialog buttons otherwise dismiss it.
        val dialog = AlertDialog.Builder(this)
            .setTitle(tr("高级服务地址", "Advanced service address"))
            .setView(body)
            .setNegativeButton(tr("取消", "Cancel"), null)
            .setNeutralButton(tr("恢复默认", "Restore default"), null)
            .setPositiveButton(tr("保存", "Save"), null)
            .create()
        dialog.setOnShowListener {
            // Only fills the field; nothing is saved until Save is pressed.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                input.setText(MainActivity.DEFAULT_SERVER_URL)
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Removes surrounding whitespace, and trimEnd removes every trailing slash, so a
                // value ending in "//" loses both slashes.
                val value = input.text.toString().trim().trimEnd('/')
                val uri = Uri.parse(value)
                // Rejects any scheme other than https, a missing or blank host, and any user-info
                // part such as user:password@ before the host.
                if (uri.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null) {
                    Toast.makeText(
                        this,
                        tr("请输入有效的 HTTPS 服务地址", "Enter a valid HTTPS service address"),
                        Toast.LENGTH_LONG
                    ).show()
                    return@setOnClickListener
                }
                // The new address is only stored here; the main page reads it when it is reopened,
                // as the toast says.
                preferences.edit().putString("server_url", value).apply()
                dialog.dismiss()
                Toast.makeText(
                    this,
                    tr("已保存，返回主页面后生效", "Saved. Return to the main page to apply it."),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        dialog.show()
    }

    /**
     * A new profile gets a random UUID and blank fields. Saving copies the profile with the
     * trimmed inputs, so an existing profile keeps its id and any other fields it has.
     */
    private fun edit(existing: ComputerProfile?) {
        val profile = existing ?: ComputerProfile(UUID.randomUUID().toString(), "", "", "")
        val fields = listOf(
            tr("名称", "Name") to profile.title,
            tr("电脑地址", "Computer address") to profile.address,
            tr("Windows 用户名", "Windows username") to profile.username
        )
        // The order of inputs follows fields: 0 is the name, 1 the address and 2 the username. The
        // save below depends on that order.
        val inputs = fields.map { (hint, value) ->
            EditText(this).apply {
                this.hint = hint
                setTextColor(ink)
                setHintTextColor(Color.rgb(172, 192, 218))
                setSingleLine()
                setText(value)
            }
        }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(23, 41, 66))
            setPadding(dp(24), dp(8), dp(24), dp(12))
            inputs.forEach(::addView)
        }
        val dialog = AlertDialog.Builder(this).setTitle(
            if (existing == null) tr("添加电脑", "Add computer") else tr("编辑电脑", "Edit computer")
        ).setView(body).setNegativeButton(tr("取消", "Cancel"), null)
            .setPositiveButton(tr("保存", "Save"), null).create()
        // Keep the dialog open until the profile is saved.
        dialog.setOnShowListener {
            // ComputerProfile.save signals invalid input with IllegalArgumentException. In that
            // case the dialog stays open with a toast. Other exceptions are not caught here.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            try {
                ComputerProfile.save(this, profile.copy(
                    title = inputs[0].text.toString().trim(),
                    address = inputs[1].text.toString().trim(),
                    username = inputs[2].text.toString().trim()
                ))
                dialog.dismiss()
                // Rebuilding shows the new or changed card on the advanced page.
                render()
            } catch (_: IllegalArgumentException) {
                Toast.makeText(
                    this,
                    tr("请检查名称、电脑地址和用户名", "Check the name, computer address and username"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        }
        dialog.show()
    }

    /**
     * The key is stored encrypted through SecretStore under "zhipu"; consent is a boolean in the
     * "voice" preferences. The two are saved separately.
     */
    private fun voiceSettings() {
        val secrets = SecretStore(this)
        val preferences = getSharedPreferences("voice", MODE_PRIVATE)
        val speechLanguage = SherpaModelStore.selectedLanguage(this)
        val languageName = speechName(speechLanguage)
        val sizeMb = speechSize(speechLanguage)
        val key = EditText(this).apply {
            setTextColor(ink); setHintTextColor(Color.rgb(172, 192, 218))
            // The hint shows whether a key is saved without revealing it; the field itself always
            // starts empty.
            hint = if (secrets.get("zhipu").isEmpty()) "Zhipu API Key" else tr("已保存；留空保持原密钥", "Saved; leave blank to keep the current key")
            // Set before the input type, since it would replace the masking set after it.
            setSingleLine()
            // Masked input; the stored key is never shown.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val consent = CheckBox(this).apply {
            setTextColor(ink)
            text = tr("我同意把语音识别出的文字发送给智谱整理（录音不会发送给智谱）", "I agree to send recognized text to Zhipu for rewrite (audio is not sent)")
            isChecked = preferences.getBoolean("consent", false)
        }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(23, 41, 66))
            setPadding(dp(24), dp(8), dp(24), dp(12))
            addView(label(
                tr(
                    "手机顶部语音按钮和远程桌面语音输入共用本机 $languageName 模型（约 $sizeMb MB）；录音只在手机处理，不上传。设置可跟随应用语言，中文和英语用轻量流式模型，其他支持语言用多语言模型并在结束后转写。只有识别出的文字会在你单独授权后交给智谱整理；密钥加密保存在手机。整理会保留数字、否定和要求，成功后自动输入，不自动回车。",
                    "The top Voice button and remote desktop voice input share the on-device $languageName model (about $sizeMb MB). Audio stays on this phone. Speech can follow the app language: Chinese and English use lightweight streaming models, while other supported languages use multilingual decoding after recording. Only recognized text is sent to Zhipu after your separate consent. The key is encrypted on this phone. Rewrite preserves numbers, negations and requests, then inserts text without pressing Enter."
                ), 15f
            ))
            addView(key)
            addView(consent)
        }
        AlertDialog.Builder(this)
            .setTitle(tr("语音自动整理", "Automatic speech rewrite"))
            .setView(body)
            .setNegativeButton(tr("取消", "Cancel"), null)
            .setNeutralButton(tr("清除智谱密钥", "Clear Zhipu key")) { _, _ ->
                secrets.put("zhipu", ""); preferences.edit().putBoolean("consent", false).apply()
            }
            .setPositiveButton(tr("保存设置", "Save settings")) { _, _ ->
                if (key.text.isNotBlank()) secrets.put("zhipu", key.text.toString().trim())
                // Empties the field so the typed key does not stay in the widget.
                key.text.clear()
                // Consent is saved whether or not a key was entered.
                preferences.edit().putBoolean("consent", consent.isChecked).apply()
            }
            .show()
    }

    /**
     * Picks the message from the install state and the language. An installed model offers
     * removal; a missing one offers download and install.
     */
    private fun localSpeechModel() {
        val speechLanguage = SherpaModelStore.selectedLanguage(this)
        val installed = SherpaModelStore.isInstalled(this, speechLanguage)
        val languageName = speechName(speechLanguage)
        val sizeMb = speechSize(speechLanguage)
        val message = if (installed) tr(
            "${languageName} 本机识别模型已安装（约 $sizeMb MB）。手机顶部语音按钮和远程桌面语音输入都会在手机本地识别。删除模型后，下次点击语音会提示重新安装。",
            "The $languageName on-device model is installed (about $sizeMb MB). Both Voice buttons recognize speech on this phone. If you remove it, the next Voice tap prompts you to install it again."
        ) else if (speechLanguage == SpeechModelLanguage.CHINESE) tr(
            "安装约 $sizeMb MB 的中文识别模型到本机。手机顶部语音按钮和远程桌面语音输入都可本地识别，录音不会上传。安装需要网络和约 $sizeMb MB 可用空间。",
            "Install the Chinese recognition model (about $sizeMb MB) on this phone. Both Voice buttons then recognize speech locally without uploading audio. Installation needs a network connection and about $sizeMb MB of free space."
        ) else if (speechLanguage == SpeechModelLanguage.ENGLISH) tr(
            "安装约 $sizeMb MB 的英语识别模型到本机。手机顶部语音按钮和远程桌面语音输入都可本地识别，录音不会上传。安装需要网络和约 $sizeMb MB 可用空间。",
            "Install the English recognition model (about $sizeMb MB) on this phone. Both Voice buttons then recognize speech locally without uploading audio. Installation needs a network connection and about $sizeMb MB of free space."
        ) else tr(
            "安装约 $sizeMb MB 的多语言 Whisper tiny 本机模型。支持范围取决于所选应用语言；录音不会上传，点击结束后转写。它比中英语音模型占用更多 CPU 和内存，安装需要同等可用空间。",
            "Install the multilingual Whisper tiny model (about $sizeMb MB). Recognition follows the app language when supported; audio is not uploaded and transcription starts after recording ends. It uses more CPU and memory than the Chinese/English models and needs the same amount of free storage."
        )
        AlertDialog.Builder(this)
            .setTitle(tr("本机语音识别模型", "On-device speech model"))
            .setMessage(message)
            .setNegativeButton(
                if (installed) tr("关闭", "Close") else tr("以后再说", "Not now"),
                null
            )
            .apply {
                if (installed) {
                    setPositiveButton(tr("删除模型", "Remove model")) { _, _ ->
                        SherpaModelStore.remove(applicationContext, speechLanguage) { failure ->
                            runOnUiThread {
                                if (!isFinishing && !isDestroyed) {
                                    if (failure != null) Toast.makeText(
                                        this@DashboardActivity,
                                        tr("语音模型未完全删除，请稍后重试", "The speech model was not fully removed. Try again shortly."),
                                        Toast.LENGTH_LONG
                                    ).show()
                                    render()
                                }
                            }
                        }
                        // Rebuilding at once shows the removing state and disables the model
                        // button until the callback renders again.
                        render()
                    }
                } else {
                    setPositiveButton(tr("下载并安装", "Download and install")) { _, _ ->
                        downloadLocalSpeechModel()
                    }
                }
            }
            .show()
    }

    /**
     * Shows a progress dialog and runs SherpaModelStore.download on a new single-thread executor.
     * Progress and the final result come back through runOnUiThread. Cancelling sets
     * modelDialogCancelled and interrupts the worker; the worker's final step then closes or
     * updates the dialog.
     */
    private fun downloadLocalSpeechModel() {
        val speechLanguage = SherpaModelStore.selectedLanguage(this)
        val languageName = speechName(speechLanguage)
        val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // Progress is counted in thousandths, which gives finer steps than percent.
            max = 1_000
            progressTintList = ColorStateList.valueOf(green)
            progressBackgroundTintList = ColorStateList.valueOf(Color.rgb(39, 58, 88))
        }
        val status = label(tr("准备下载模型…", "Preparing model download…"), 14f)
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(23, 41, 66))
            setPadding(dp(24), dp(8), dp(24), dp(12))
            addView(progress, LinearLayout.LayoutParams(-1, dp(24)))
            addView(status.apply { setPadding(0, dp(10), 0, 0) })
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(
                tr("下载本机", "Download on-device ") + languageName +
                    tr("模型", " speech model")
            ).setView(body).setNegativeButton(tr("取消", "Cancel"), null).create()
        // Cancelling the dialog stops the download and its worker.
        modelDialogCancelled.set(false)
        // Runs for back or a touch outside the dialog, and takes the same stopping steps as the
        // Cancel button.
        dialog.setOnCancelListener {
            modelDialogCancelled.set(true)
            SherpaModelStore.cancelDownload()
            modelDownloadExecutor?.shutdownNow()
        }
        dialog.setOnShowListener {
            // The negative button is the dialog's cancel action; keep the dialog
            // open and let the worker notice cancellation and dismiss it.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                modelDialogCancelled.set(true)
                it.isEnabled = false
                status.text = tr("正在取消下载…", "Canceling download…")
                SherpaModelStore.cancelDownload()
                modelDownloadExecutor?.shutdownNow()
            }
        }
        dialog.show()
        // Each download gets its own executor, and the field is overwritten to point at it.
        val executor = Executors.newSingleThreadExecutor()
        modelDownloadExecutor = executor
        executor.execute {
            // runCatching turns any exception from the download, including one caused by
            // interruption, into the failure value.
            val failure = runCatching {
                SherpaModelStore.download(this, speechLanguage) { completed, total ->
                    runOnUiThread {
                        // Callbacks are posted: skip stale progress after cancellation
                        // or after the host Activity has finished.
                        if (!isFinishing && !modelDialogCancelled.get()) {
                            // For example, 5_242_880 of 20_971_520 bytes gives 5_242_880_000 /
                            // 20_971_520 = 250, a quarter of the bar. A total of 0 shows 0 and
                            // avoids dividing by zero.
                            progress.progress = if (total == 0L) 0 else ((completed * 1_000) / total).coerceIn(0, 1_000).toInt()
                            // Binary megabytes: 5_242_880 bytes shows as "5.0".
                            val done = String.format(Locale.ROOT, "%.1f", completed / 1_048_576.0)
                            val full = String.format(Locale.ROOT, "%.1f", total / 1_048_576.0)
                            status.text = "$done / $full MB"
                        }
                    }
                }
            }.exceptionOrNull()
            // Lets the worker thread end once this task returns; a cancel may already have called
            // shutdownNow.
            executor.shutdown()
            runOnUiThread {
                // No UI work once the activity is finishing or destroyed.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // A user cancellation closes the dialog without reporting a failure.
                if (modelDialogCancelled.get()) {
                    dialog.dismiss()
                    // Cancelled during the remote voice flow: report RESULT_CANCELED and close the
                    // activity; otherwise refresh the page.
                    if (returnToRemoteVoice) { setResult(RESULT_CANCELED); finish() } else render()
                    return@runOnUiThread
                }
                // Success needs both no exception and the model checking as installed afterwards.
                if (failure == null && SherpaModelStore.isInstalled(this, speechLanguage)) {
                    // The remote voice caller gets RESULT_OK at once, without the completion
                    // message.
                    if (returnToRemoteVoice) {
                        dialog.dismiss()
                        setResult(RESULT_OK)
                        finish()
                        return@runOnUiThread
                    }
                    status.text = tr(
                        "下载、校验并安装完成。手机顶部语音按钮和远程桌面语音输入现在都会优先使用本机模型。",
                        "Download, verification and installation are complete. Both Voice buttons now use the on-device model."
                    )
                    progress.progress = 1_000
                    dialog.setTitle(tr("安装完成", "Installation complete"))
                    // The Cancel button becomes Done, and its listener is replaced, so pressing it
                    // no longer cancels anything.
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
                        text = tr("完成", "Done")
                        isEnabled = true
                        setOnClickListener { dialog.dismiss(); render() }
                    }
                } else {
                    // An IOException's message is shown as it is, possibly empty. Any other
                    // exception, or no exception with the model still not installed, shows the
                    // generic text.
                    val reason = if (failure is IOException) failure.message.orEmpty()
                        else tr("网络或存储错误", "Network or storage error")
                    status.text = tr(
                        "安装失败：$reason。未完成的文件会保留；下次下载时服务器支持续传就从断点继续，否则自动重新下载。",
                        "Installation failed: $reason. Incomplete files are kept. The next download resumes if the server supports it, or restarts automatically."
                    )
                    dialog.setTitle(tr("安装未完成", "Installation incomplete"))
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
                        text = tr("关闭", "Close")
                        isEnabled = true
                        setOnClickListener {
                            dialog.dismiss()
                            // In the remote voice flow this closes without setting a result, so
                            // the caller gets the default RESULT_CANCELED.
                            if (returnToRemoteVoice) finish() else render()
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops any running download. The flag is set first so progress callbacks already posted are
     * skipped.
     */
    override fun onDestroy() {
        modelDialogCancelled.set(true)
        SherpaModelStore.cancelDownload()
        modelDownloadExecutor?.shutdownNow()
        super.onDestroy()
    }

    /**
     * Reads the bundled notices asset; any failure to open or read it falls back to placeholder
     * text. The neutral button opens the geolocation provider's page through ACTION_VIEW.
     */
    private fun about() {
        val notices = try {
            assets.open("OPEN_SOURCE_NOTICES.txt").bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            tr("开源许可文件尚未打包。", "Open-source notices are not packaged yet.")
        }
        AlertDialog.Builder(this)
            .setTitle(tr("小咩远程 · 预览版", "CydaRen Remote · Preview"))
            .setMessage(
                tr(
                    "我的电脑、本机语音与远程操作。语音识别跟随应用语言，中文和英语使用轻量流式模型，其他支持的语言使用多语言本机模型。已有连接配置保留在高级兼容连接。当前版本需完成手机实机验收。",
                    "Computers, local speech recognition and remote control. Speech follows the app language, using lightweight streaming models for Chinese and English and a multilingual on-device model for other supported languages. Existing connection profiles are under Advanced compatibility connection. Phone acceptance testing is still pending."
                ) +
                    "\n\n" + notices
            )
            .setPositiveButton(tr("知道了", "OK"), null)
            .setNeutralButton("IP Geolocation by DB-IP") { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://db-ip.com")))
            }
            .show()
    }

    companion object {
        /**
         * The extra keys are private, so only this class builds intents that carry them.
         */
        private const val OPEN_LOCAL_SPEECH_MODEL = "open_local_speech_model"
        private const val DOWNLOAD_LOCAL_SPEECH_MODEL = "download_local_speech_model"
        private const val RETURN_TO_REMOTE_VOICE = "return_to_remote_voice"

        /**
         * Static counterpart of tr that takes the activity explicitly, for use from the companion.
         */
        private fun uiText(activity: Activity, chinese: String, english: String) =
            UiLanguage.text(activity, chinese, english)

        // Offers to download the selected on-device speech model.
        fun offerLocalSpeechModel(
            activity: Activity,
            onDownloadRequested: () -> Unit = {},
            returnToVoiceInput: Boolean = false
        ) {
            // Does nothing if the calling activity is already closing.
            if (activity.isFinishing || activity.isDestroyed) return
            val speechLanguage = SherpaModelStore.selectedLanguage(activity)
            // Same decimal-megabyte formula as speechSize; that method needs an instance, so the
            // formula is repeated here.
            val sizeMb = String.format(
                Locale.ROOT,
                "%.1f",
                SherpaModelStore.totalBytes(speechLanguage) / 1_000_000.0
            )
            val languageName = when (speechLanguage) {
                SpeechModelLanguage.CHINESE -> uiText(activity, "中文", "Chinese")
                SpeechModelLanguage.ENGLISH -> "English"
                SpeechModelLanguage.MULTILINGUAL -> uiText(activity, "多语言", "Multilingual")
            }
            val title = when (speechLanguage) {
                SpeechModelLanguage.CHINESE -> uiText(activity, "安装本机中文语音", "Install on-device Chinese speech")
                SpeechModelLanguage.ENGLISH -> uiText(activity, "安装本机英语语音", "Install on-device English speech")
                SpeechModelLanguage.MULTILINGUAL -> uiText(activity, "安装本机多语言语音", "Install on-device multilingual speech")
            }
            val message = when (speechLanguage) {
                SpeechModelLanguage.CHINESE -> uiText(
                    activity,
                    "中文流式模型约 $sizeMb MB，需要联网下载一次。安装后语音只在这台手机本地识别；录音不会上传。安装完成后会自动返回并开始语音输入。",
                    "The Chinese streaming model is about $sizeMb MB and needs one download. Speech is then recognized on this phone; audio is not uploaded. Voice input starts automatically when installation completes."
                )
                SpeechModelLanguage.ENGLISH -> uiText(
                    activity,
                    "英语流式模型约 $sizeMb MB，需要联网下载一次。安装后语音只在这台手机本地识别；录音不会上传。安装完成后会自动返回并开始语音输入。",
                    "The English streaming model is about $sizeMb MB and needs one download. Speech is then recognized on this phone; audio is not uploaded. Voice input starts automatically when installation completes."
                )
                SpeechModelLanguage.MULTILINGUAL -> uiText(
                    activity,
                    "多语言 Whisper tiny 模型约 $sizeMb MB，需要联网下载一次。录音只在这台手机本地处理，不会上传；安装完成后会自动返回并开始语音输入，点击结束后开始转写。CPU 和内存占用会高于中英语音模型。",
                    "The multilingual Whisper tiny model is about $sizeMb MB and needs one download. Audio stays on this phone. Voice input starts automatically when installation completes; transcription starts after you stop recording and uses more CPU and memory than the Chinese/English streaming models."
                )
            }
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                    uiText(
                        activity,
                        "下载本机${languageName}模型",
                        "Download on-device $languageName model"
                    )
                ) { _, _ ->
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        // Runs the caller's hook before the install screen is launched.
                        onDownloadRequested()
                        // From remote voice in MainActivity, wait for the install result;
                        // otherwise just open the download screen.
                        val install = Intent(activity, DashboardActivity::class.java)
                            .putExtra(DOWNLOAD_LOCAL_SPEECH_MODEL, true)
                            .putExtra(RETURN_TO_REMOTE_VOICE, returnToVoiceInput)
                        // Only MainActivity with returnToVoiceInput starts the screen for a result
                        // under VOICE_MODEL_REQUEST_CODE. Other callers start it plainly; the
                        // return flag is still passed, so the screen still closes after the
                        // install, but its result goes to no one.
                        if (activity is MainActivity && returnToVoiceInput) {
                            activity.startActivityForResult(
                                install,
                                MainActivity.VOICE_MODEL_REQUEST_CODE
                            )
                        } else {
                            activity.startActivity(install)
                        }
                    }
                }
                .setNegativeButton(uiText(activity, "取消", "Cancel"), null)
                .show()
        }
    }
}
