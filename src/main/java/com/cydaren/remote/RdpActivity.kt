package com.cydaren.remote

import android.app.Activity
import android.content.Context
import android.view.View

// SKELETON: replaced by the remote-desktop session screen.
class RdpActivity : Activity() {
    class DesktopView(context: Context) : View(context) {
        var zoom = 1.0f
        var multi = false
    }
}
