package com.cydaren.remote

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AndroidKeyStoreProvider

/**
 * The start: launches MainActivity under Robolectric as the launcher intent does and prints what
 * the screen shows. It plays only the host's part: the device stand-ins are put in place and the
 * activity is resumed.
 */
@RunWith(RobolectricTestRunner::class)
class StartMainActivity {
    @Test
    fun start() {
        AndroidKeyStoreProvider.install()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.cydaren.remote", MainActivity::class.java.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        println("== ${activity.javaClass.simpleName} ==")
        show(activity.window.decorView, "")
    }

    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is WebView -> println("${indent}WebView loading ${shadowOf(view).lastLoadedUrl}")
            is TextView -> println("$indent${view.javaClass.simpleName}: ${view.text}")
        }
        if (view is ViewGroup) for (index in 0 until view.childCount) show(view.getChildAt(index), "$indent  ")
    }
}
