/*
 * Reads and writes ints in one private preferences file; missing keys read 0, and putInt needs
 * mode "edit" for its editor.
 */
package app.norneza.sharp.vpn

import android.content.Context

class SharedPrefs(context: Context, name: String, mode: String) {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val editor = if (mode == "edit") prefs.edit() else null

    fun getInt(key: String) = prefs.getInt(key, 0)

    fun putInt(key: String, value: Int) {
        editor!!.putInt(key, value).apply()
    }
}
