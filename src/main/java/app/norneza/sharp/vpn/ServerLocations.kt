/*
 * Process-wide server list in three parallel arrays, empty until assigned, plus a flag.
 */
package app.norneza.sharp.vpn

object ServerLocations {
    @JvmField var serverNames = arrayOf<String>()
    @JvmField var serverIps = arrayOf<String>()
    @JvmField var flagIds = IntArray(0)
    @JvmField var fetchFinished = false
}
