/*
 * After one tick lets per-second updates run, the connect button's drawable id is turned back into
 * its resource name for printing, and the NATIVE graphics mode set on the class is what gives the
 * drawn bitmap real pixels.
 */
package app.norneza.sharp.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageView
import android.widget.TextView
import com.rctappstudio.securevpn.proxymaster.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/** README's start: runs the app from its launcher with the stand-in servers, prints the main screen, saves a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val main = Host.launch().get()
        Host.tick()
        // createdFromResId is the resource the drawable was loaded from, so its name shows which
        // button image is in place.
        val button = shadowOf(main.findViewById<ImageView>(R.id.img_stts).drawable).createdFromResId
        println("Location: " + main.findViewById<TextView>(R.id.location_view).text)
        println("Button: " + main.resources.getResourceEntryName(button))
        println("Servers: " + ServerLocations.serverNames.joinToString())
        val view = main.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and its target folder must already exist.
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }
}
