/*
 * Keeps a launch counter in the "app_data" preferences, reading 0 until the first increment, which
 * stores the read value plus one.
 */
package app.norneza.sharp.vpn.utils

import android.content.Context
import app.norneza.sharp.vpn.SharedPrefs

object FirstLaunchHelper {
    fun getLaunchCount(context: Context) = SharedPrefs(context, "app_data", "read").getInt("launch_count")

    fun incrementLaunchCount(context: Context) =
        SharedPrefs(context, "app_data", "edit").putInt("launch_count", getLaunchCount(context) + 1)
}
