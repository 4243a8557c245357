/*
 * Accepts remote clipboard text only when auto-sync is on or a manual copy is pending.
 */
package com.cydaren.remote

object RdpClipboardPolicy {
    fun canReceiveRemoteText(autoSyncEnabled: Boolean, manualCopyPending: Boolean): Boolean =
        autoSyncEnabled || manualCopyPending
}
