/*
 * Tests of the launch path and the MainActivity screens that need no tunnel, each starting from
 * Host.launch or Host.startLauncher against StubServers; the @After hook puts StubServers.list
 * back to the sample file because it is static and would otherwise carry one test's list into the
 * next.
 */
package app.norneza.sharp.vpn

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.norneza.sharp.vpn.core_sharpvpn.ProfileRegistry
import app.norneza.sharp.vpn.utils.AdLoader
import app.norneza.sharp.vpn.utils.FirstLaunchHelper
import com.google.android.material.navigation.NavigationView
import com.rctappstudio.securevpn.proxymaster.R
import e.b.a.g_2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StubServers
import java.nio.file.Files
import java.nio.file.Path

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After
    fun sampleList() {
        StubServers.list = Path.of("stubs/servers.json")
    }

    @Test
    fun launcherOpensMainOnEntryZero() {
        // With no saved index the first entry of the sample list is shown.
        val main = Host.launch().get()
        assertEquals("United States", Host.text(main, R.id.location_view))
        assertEquals(R.drawable.flag_us, shadowOf(main.findViewById<ImageView>(R.id.img_flg).drawable).createdFromResId)
    }

    @Test
    fun badListOrServerErrorTellsTheUser() {
        // One body with status 1 and no servers, one with status 0, and a path that does not
        // exist; each must give the same toast and open nothing.
        val bodies = listOf("{\"status\":1}", "{\"status\":0}").map { Files.writeString(Files.createTempFile("list", ".json"), it) }
        for (list in bodies + Path.of("none")) {
            // Cleared so a toast from the previous round cannot satisfy the wait.
            ShadowToast.reset()
            StubServers.list = list
            Host.startLauncher()
            Host.idleUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("The server list could not be loaded.", ShadowToast.getTextOfLatestToast())
            assertNull(Host.app.nextStartedActivity)
        }
    }

    @Test
    fun everyLaunchCounts() {
        Host.launch()
        Host.openMain(Intent(Host.context, MainActivity::class.java))
        // Each MainActivity creation counts once and each test has fresh preferences, so two
        // openings read 2.
        assertEquals(2, FirstLaunchHelper.getLaunchCount(Host.context))
    }

    @Test
    fun interstitialBeforeLocationListIsReplaced() {
        val main = Host.launch().get()
        val shown = AdLoader.interstitialAd
        assertNotNull(shown)
        Host.click(main, R.id.imageView7)
        // The tap shows the ad first; the list dialog opens only after the ad is dismissed on a
        // later looper turn, and a fresh interstitial must replace the shown one.
        assertNull(Host.dialogWith(R.id.rv))
        Host.idleUntil { Host.dialogWith(R.id.rv) != null && AdLoader.interstitialAd != null }
        assertNotSame(shown, AdLoader.interstitialAd)
    }

    @Test
    fun pickingALocationSavesItAndConnects() {
        val main = Host.launch().get()
        // With no ad waiting, the tap goes straight to the list.
        AdLoader.interstitialAd = null
        // Row 2 of the sample list is Japan at 127.0.0.3.
        Host.pickLocation(main, 2)
        assertEquals("Japan", Host.text(main, R.id.location_view))
        assertEquals(2, SharedPrefs(Host.context, "app_data", "read").getInt("spiner_index"))
        // getProfile returns the registry's existing profile for that address, so its UUID must
        // match the one the app sent.
        assertEquals(
            ProfileRegistry.getProfile("127.0.0.3").getUuid().toString(),
            Host.tunnelStart()!!.getStringExtra("app.norneza.sharp.vpn.UUID")
        )
        assertNull(Host.dialogWith(R.id.rv))
    }

    @Test
    fun drawerMenuOpensItsPages() {
        val main = Host.launch().get()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        val started = listOf(R.id.nav_about, R.id.nav_privacy, R.id.nav_contact_us, R.id.nav_share).map {
            menu.performIdentifierAction(it, 0)
            Host.app.nextStartedActivity
        }
        assertEquals(AboutusActivityostostudio::class.java.name, started[0].component!!.className)
        assertEquals(PrivacyPolicyostostudio::class.java.name, started[1].component!!.className)
        // The contact item starts a chooser whose wrapped intent is limited to one app package.
        assertEquals("com.google.android.gm", started[2].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.`package`)
        assertEquals(Intent.ACTION_SEND, started[3].action)
        menu.performIdentifierAction(R.id.nav_rate, 0)
        assertTrue(ShadowDialog.getLatestDialog() is g_2)
    }

    @Test
    fun backClosesDrawerElseExitDialog() {
        val main = Host.launch().get()
        val drawer = main.findViewById<DrawerLayout>(R.id.activity_main)
        drawer.openDrawer(GravityCompat.START, false)
        Host.click(main, R.id.share_us_tv)
        drawer.openDrawer(GravityCompat.START, false)
        main.onBackPressed()
        // Back with the drawer open closes it and shows no exit dialog.
        assertNull(Host.dialogWith(R.id.rate))
        drawer.closeDrawer(GravityCompat.START, false)
        val exitButton = { id: Int -> Host.dialogWith(R.id.rate)!!.findViewById<View>(id).performClick() }
        // With the drawer closed back shows the exit dialog; rating leads to a g_2 dialog,
        // cancel_rate closes it, and rate moves the task to the back.
        main.onBackPressed()
        exitButton(R.id.rating)
        assertTrue(ShadowDialog.getLatestDialog() is g_2)
        exitButton(R.id.cancel_rate)
        assertNull(Host.dialogWith(R.id.rate))
        main.onBackPressed()
        exitButton(R.id.rate)
        assertTrue(shadowOf(main).isTaskMovedToBack)
    }

    @Test
    fun updateResultShowsToastAndStartsNoTunnel() {
        val main = Host.launch().get()
        // Any code other than OK and CANCELED, here 1, counts as a failure.
        for ((code, text) in listOf(RESULT_OK to "success", RESULT_CANCELED to "canceled by user", 1 to "Failed")) {
            // 124 is the request code the app handles as an update result; receiveResult replies
            // with the recorded request.
            main.startActivityForResult(Intent("update"), 124)
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, code, null)
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Update $text! Result Code: $code"))
        }
        // None of these results may start the tunnel service.
        assertNull(Host.tunnelStart())
    }

    @Test
    fun feedbackReachesTheServer() {
        val main = Host.launch().get()
        Host.click(main, R.id.rate_us_tv)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<RatingBar>(android.R.id.progress).rating = 2f
        dialog.findViewById<EditText>(android.R.id.edit).setText("Faster servers please")
        dialog.findViewById<View>(android.R.id.button1).performClick()
        // Waits until StubServers has recorded the text; by then the dialog must be closed.
        Host.idleUntil { StubServers.messages.contains("Faster servers please") }
        assertFalse(dialog.isShowing)
    }
}
