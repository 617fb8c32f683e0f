package fi.zensavio.portti

import android.content.Context

/** Keeps the session token in the app's private preferences, kept out of backups. */
class TokenVault(context: Context) {
    private val preferences = context.getSharedPreferences("portti_vault", Context.MODE_PRIVATE)

    fun read(): String? = preferences.getString("token", null)

    fun save(token: String) = preferences.edit().putString("token", token).apply()

    fun clear() = preferences.edit().remove("token").apply()
}
