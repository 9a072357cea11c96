/*
 * Tests the tunnel as MainActivity drives it, with the real OpenVpnService talking to StubServers:
 * connecting, traffic readouts, disconnect confirmation, failure back to idle and the saved
 * location on reopening. In these tests status 5 means the tunnel is up and 6 idle, and the @After
 * hook restores the sample server list.
 */
package app.norneza.sharp.vpn

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.norneza.sharp.vpn.core_sharpvpn.OpenVpnService
import com.rctappstudio.securevpn.proxymaster.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.StubServers
import java.nio.file.Files
import java.nio.file.Path

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private lateinit var main: MainActivity

    @After
    fun sampleList() {
        StubServers.list = Path.of("stubs/servers.json")
    }

    /** Taps connect, gives VPN consent as the system would, and runs the tunnel service the app starts. */
    private fun connect() {
        main = Host.launch().get()
        Host.click(main, R.id.img_stts)
        Host.consent(main)
        Host.runVpnStart()
        // One tick lets the binder's per-second poll refresh the screen after the tunnel settles.
        Host.tick()
    }

    private fun button() = shadowOf(main.findViewById<ImageView>(R.id.img_stts).drawable).createdFromResId

    @Test
    fun connectShowsConnectedDialogAndTraffic() {
        connect()
        assertEquals(5, Host.vpn.status)
        Host.idleUntil { Host.dialogWith(R.id.connection_county_name) != null }
        assertEquals("United States", Host.dialogWith(R.id.connection_county_name)!!.findViewById<TextView>(R.id.connection_county_name).text)
        assertEquals(R.drawable.connect_tapbtn_, button())
        // Both readouts must be whole, non-zero and under 1000 bps; the 38-byte UUID frame alone
        // is 304 bits.
        assertTrue(Host.text(main, R.id.textView7).matches(Regex("[1-9][0-9]* bps")))
        assertTrue(Host.text(main, R.id.textView22).matches(Regex("[1-9][0-9]* bps")))
    }

    @Test
    fun connectBeforeFirstServiceUpdateAsksConsent() {
        // With binding refused the service never reports, yet the tap must still ask for consent.
        Host.app.declareComponentUnbindable(ComponentName(Host.context, OpenVpnService::class.java))
        main = Host.launch().get()
        Host.click(main, R.id.img_stts)
        assertNotNull(shadowOf(main).nextStartedActivityForResult)
    }

    @Test
    fun unreachableServerFallsBackToIdle() {
        StubServers.list = Files.writeString(
            Files.createTempFile("list", ".json"),
            "{\"status\":1,\"servers\":[{\"hostname\":\"Nowhere\",\"ip\":\"127.0.0.9\",\"flag\":\"flag_us\"}]}"
        )
        connect()
        assertEquals(6, Host.vpn.status)
        assertEquals(R.drawable.disconnect_tapbtn_, button())
        assertEquals("0 Mbps", Host.text(main, R.id.textView7))
    }

    @Test
    fun disconnectOnlyOnYes() {
        connect()
        // No keeps the tunnel at 5; Yes disconnects to 6.
        for ((answer, status) in listOf(DialogInterface.BUTTON_NEGATIVE to 5, DialogInterface.BUTTON_POSITIVE to 6)) {
            Host.click(main, R.id.img_stts)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(answer).performClick()
            Host.tick()
            assertEquals(status, Host.vpn.status)
        }
        // Disconnecting is followed by a dialog with the flag view; after it the button and a
        // readout must read idle.
        Host.idleUntil { Host.dialogWith(R.id.country_image_connected) != null }
        Host.tick()
        assertEquals(R.drawable.disconnect_tapbtn_, button())
        assertEquals("0 Mbps", Host.text(main, R.id.textView22))
    }

    @Test
    fun reopeningWhileConnectedRestoresSavedLocation() {
        val controller = Host.launch()
        Host.pickLocation(controller.get(), 2)
        Host.runVpnStart()
        controller.pause()
        // A fresh MainActivity must show the saved Japan entry, and the paused one's binding must
        // have been released.
        val again = Host.openMain(Intent(Host.context, MainActivity::class.java)).get()
        assertEquals("Japan", Host.text(again, R.id.location_view))
        assertNotNull(shadowOf(Host.context).unboundServiceConnections.firstOrNull())
    }

    @Test
    fun formatterStepsUnits() {
        val formatter = OpenVpnService.trafficFormatter
        // 100 bytes are 800 bits, under 1000, so no step and no decimal.
        assertEquals("800 bps", formatter.format(100, true))
        // 125 bytes are 1000 bits, exactly one step.
        assertEquals("1.0 Kbps", formatter.format(125, true))
        // 8,000,000 bits divided by 1000 twice.
        assertEquals("8.0 Mbps", formatter.format(1_000_000, true))
        // 1024 bytes is one 1024 step.
        assertEquals("1.0 KB", formatter.format(1024, false))
    }
}
