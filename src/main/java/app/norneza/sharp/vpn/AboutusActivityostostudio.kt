/*
 * Shows one string resource as the whole screen in a TextView padded by 48 pixels; subclasses
 * change the string by overriding text.
 */
package app.norneza.sharp.vpn

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.rctappstudio.securevpn.proxymaster.R

open class AboutusActivityostostudio : Activity() {
    open val text = R.string.about_text

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = TextView(this)
        view.setText(text)
        view.setPadding(48, 48, 48, 48)
        setContentView(view)
    }
}
