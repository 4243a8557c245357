/*
 * Keeps remote computer profiles in a private preferences file, with one key per field plus a
 * newline-separated id list, and seeds two built-in profiles when no list exists yet. all reads
 * that list, save validates and stores a profile, and delete removes its id, its fields and
 * related keys in other preference files. Each path checks ids against one pattern of 1 to 64
 * letters, digits, underscores or hyphens.
 */
package com.cydaren.remote

import android.content.Context

data class ComputerProfile(
    val id: String,
    val title: String,
    val address: String,
    val username: String,
) {
    companion object {
        private const val PREFS = "computers"
        private const val IDS = "profiles.ids"
        /**
         * Built-in profiles: their ids appear without any stored fields, and their empty fields
         * act as fallbacks for missing keys.
         */
        private val initialProfiles = listOf(
            ComputerProfile("home", "电脑 1", "", ""),
            ComputerProfile("desk", "电脑 2", "", ""),
        )

        fun all(context: Context): List<ComputerProfile> {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A stored list wins over the defaults, even an empty one left after deleting
            // everything. Only a missing key writes and returns the two built-in ids.
            val ids = prefs.getString(IDS, null)?.lines()?.filter(String::isNotBlank)
                ?: initialProfiles.map { it.id }.also {
                    prefs.edit().putString(IDS, it.joinToString("\n")).apply()
                }
            return ids.distinct().mapNotNull { id ->
                if (!Regex("[A-Za-z0-9_-]{1,64}").matches(id)) return@mapNotNull null
                val default = initialProfiles.firstOrNull { it.id == id }
                // An id that is neither built in nor saved with a title is skipped, so a stray id
                // in the list yields no profile.
                if (default == null && !prefs.contains("$id.title")) return@mapNotNull null
                ComputerProfile(
                    id,
                    prefs.getString("$id.title", default?.title) ?: "",
                    prefs.getString("$id.address", default?.address) ?: "",
                    prefs.getString("$id.username", default?.username) ?: "",
                )
            }
        }

        fun save(context: Context, profile: ComputerProfile) {
            require(Regex("[A-Za-z0-9_-]{1,64}").matches(profile.id))
            // The length and blank checks run on the untrimmed text, while the stored values are
            // trimmed. Each failed require throws IllegalArgumentException before anything is
            // written.
            require(profile.title.isNotBlank() && profile.title.length <= 40 &&
                profile.title.none(Char::isISOControl))
            require(isValidHost(profile.address))
            require(profile.username.isNotBlank() && profile.username.length <= 256 &&
                profile.username.none(Char::isISOControl))
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // When no list is stored yet, the built-in ids are seeded first, so saving a new
            // profile keeps both defaults listed.
            val ids = prefs.getString(IDS, null)?.lines()?.filter(String::isNotBlank)
                ?.toMutableList() ?: initialProfiles.map { it.id }.toMutableList()
            if (!ids.contains(profile.id)) ids.add(profile.id)
            prefs.edit()
                .putString(IDS, ids.distinct().joinToString("\n"))
                .putString("${profile.id}.title", profile.title.trim())
                .putString("${profile.id}.address", profile.address.trim())
                .putString("${profile.id}.username", profile.username.trim())
                .apply()
        }

        fun delete(context: Context, id: String) {
            require(Regex("[A-Za-z0-9_-]{1,64}").matches(id))
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val ids = prefs.getString(IDS, null)?.lines()?.filter(String::isNotBlank)
                ?: initialProfiles.map { it.id }
            prefs.edit()
                .putString(IDS, ids.filterNot { it == id }.joinToString("\n"))
                .remove("$id.title")
                .remove("$id.address")
                .remove("$id.username")
                .apply()
            SecretStore(context).put("password.$id", "")
            // Per-profile settings in other preference files are keyed by this id and are removed
            // along with it.
            context.getSharedPreferences("display", Context.MODE_PRIVATE).edit().remove(id).apply()
            context.getSharedPreferences("voice", Context.MODE_PRIVATE).edit().remove("ai_polish.$id").apply()
            context.getSharedPreferences("clipboard", Context.MODE_PRIVATE).edit().remove("phone_to_pc.$id").apply()
        }

        private fun isValidHost(value: String): Boolean {
            val host = value.trim()
            if (host.isEmpty() || host.length > 253 || host.any { Character.isISOControl(it) }) return false
            if (host.any(Char::isWhitespace)) return false
            // A bracketed host is unwrapped before the colon test, so "[::1]" checks "::1" against
            // the hex-and-colon pattern.
            val address = if (host.startsWith("[") && host.endsWith("]")) {
                host.substring(1, host.length - 1)
            } else {
                host
            }
            return if (address.contains(':')) {
                Regex("[0-9A-Fa-f:.%_-]+").matches(address)
            } else {
                // Names are matched on host itself: "my-pc.lan" passes, while "a..b", "pc." and a
                // leading hyphen fail.
                Regex("[A-Za-z0-9][A-Za-z0-9.-]{0,252}").matches(host) &&
                    !host.contains("..") && !host.endsWith('.')
            }
        }
    }
}
