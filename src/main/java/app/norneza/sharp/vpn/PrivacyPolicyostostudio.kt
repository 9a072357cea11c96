/*
 * Same padded text screen as AboutusActivityostostudio, showing privacy_text instead.
 */
package app.norneza.sharp.vpn

import com.rctappstudio.securevpn.proxymaster.R

class PrivacyPolicyostostudio : AboutusActivityostostudio() {
    override val text = R.string.privacy_text
}
