/*
 * Each helper drives Robolectric's paused main looper by hand: StubServers and the splash screen
 * are started, the FetchService start that Robolectric only records is run explicitly, and one
 * OpenVpnService per test application is registered as the target of binding so MainActivity binds
 * to it. Work on background threads is awaited with idleUntil, which drains the looper between
 * checks.
 */
package app.norneza.sharp.vpn

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.norneza.sharp.vpn.Api_Fetch_Service.FetchService
import app.norneza.sharp.vpn.core_sharpvpn.OpenVpnService
import com.rctappstudio.securevpn.proxymaster.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import server.StubServers
import java.time.Duration

/** Plays the Android host's part for the app under Robolectric: services, binding, and waiting on the network. */
object Host {
    val context get() = RuntimeEnvironment.getApplication()
    val app get() = shadowOf(context)
    lateinit var vpn: OpenVpnService

    fun idleUntil(condition: () -> Boolean) {
        // A 20-second deadline, polled every 20 ms with the looper drained each time, so results
        // posted from other threads get delivered.
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Advances the clock one second, running delayed tasks that fall due, such as one
     * VpnServiceBinder poll.
     */
    fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    fun dialogWith(id: Int) = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    /** Opens the launcher activity and runs the FetchService it starts. */
    fun startLauncher() {
        StubServers.start()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // nextStartedService takes the intent SplashActivity recorded; startCommand passes flags 0
        // and start id 1.
        Robolectric.buildService(FetchService::class.java, app.nextStartedService).create().startCommand(0, 1)
    }

    /** The whole start as a user sees it: the launcher, the fetch, and the MainActivity it opens. */
    fun launch(): ActivityController<MainActivity> {
        startLauncher()
        // peek waits without consuming, so the intent is still there for openMain.
        idleUntil { app.peekNextStartedActivity() != null }
        return openMain(app.nextStartedActivity)
    }

    fun openMain(intent: Intent): ActivityController<MainActivity> {
        // Robolectric makes a new application per test, so a service left from an earlier test is
        // replaced.
        if (!::vpn.isInitialized || vpn.application !== context) {
            vpn = Robolectric.buildService(OpenVpnService::class.java).create().get()
        }
        // An action-less Intent makes onBind return LocalBinder, which every bindService for
        // OpenVpnService now receives.
        app.setComponentNameAndServiceForBindServiceForIntent(
            Intent(context, OpenVpnService::class.java), ComponentName(context, OpenVpnService::class.java),
            vpn.onBind(Intent())
        )
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** The last start of the tunnel service that the app asked for (binding is recorded beside them). */
    fun tunnelStart() = generateSequence { app.nextStartedService }.lastOrNull { it.hasExtra("app.norneza.sharp.vpn.UUID") }

    /** Runs the tunnel service's start command that the app asked for and waits until it settles. */
    fun runVpnStart() {
        vpn.onStartCommand(tunnelStart(), 0, 1)
        // Returns once the worker leaves 4, on 5 for an established tunnel or 6 after a failure.
        idleUntil { vpn.status != 4 }
    }

    /** Taps the flag area and then the given row of the location list. */
    fun pickLocation(main: MainActivity, row: Int) {
        click(main, R.id.imageView7)
        idleUntil { dialogWith(R.id.rv) != null }
        val list = dialogWith(R.id.rv)!!.findViewById<RecyclerView>(R.id.rv)
        // Without a measure and layout the list creates no view holders and the lookup below
        // returns null.
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        consent(main)
    }

    /** The system's VPN consent screen, answered with OK. */
    fun consent(main: MainActivity) {
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
    }
}
