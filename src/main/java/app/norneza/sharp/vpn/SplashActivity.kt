/*
 * Launch screen that waits on FetchService: it listens for the local "data_fetch_receiver"
 * broadcast, opens MainActivity and closes itself when data_fetched is true, and otherwise shows
 * the fetch_failed toast and stays open.
 */
package app.norneza.sharp.vpn

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.norneza.sharp.vpn.Api_Fetch_Service.FetchService
import com.rctappstudio.securevpn.proxymaster.R

class SplashActivity : Activity() {
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getBooleanExtra("data_fetched", false)) {
                startActivity(Intent(context, MainActivity::class.java))
                finish()
            } else {
                // A broadcast without the extra counts as a failure, and nothing here retries the
                // fetch.
                Toast.makeText(context, R.string.fetch_failed, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the service starts so an early reply is not missed; local broadcasts
        // reach only this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter("data_fetch_receiver"))
        startService(Intent(this, FetchService::class.java))
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }
}
