/*
 * Runs the main VPN screen: a connect button, the chosen server's name and flag, traffic counters,
 * a navigation drawer, and dialogs for picking a location, confirming a disconnect and showing the
 * connected or disconnected result. A connect tap or a location pick calls prepareVpn, which
 * either opens the system VPN consent screen or calls onActivityResult directly; with consent,
 * onActivityResult looks up a profile in ProfileRegistry and starts OpenVpnService with that
 * profile's UUID. Each onResume creates a VpnServiceBinder whose onServiceUpdate stores the
 * service and calls updateStatus, which turns status codes into button images, enabled flags and
 * traffic text; onPause unbinds it. The chosen server lives in selectedIndex and the
 * "spiner_index" preference, and it indexes the parallel ServerLocations name, flag and ip lists.
 * Interstitial ads, Play in-app updates and in-app review are fitted around these steps.
 */
package app.norneza.sharp.vpn

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.VpnService
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.norneza.sharp.vpn.core_sharpvpn.OpenVpnService
import app.norneza.sharp.vpn.core_sharpvpn.ProfileRegistry
import app.norneza.sharp.vpn.core_sharpvpn.VpnServiceBinder
import app.norneza.sharp.vpn.utils.AdController
import app.norneza.sharp.vpn.utils.AdLoader
import app.norneza.sharp.vpn.utils.FirstLaunchHelper

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.rctappstudio.securevpn.proxymaster.R

import e.b.a.g_2

import java.util.Date
import java.util.HashMap
import java.util.Random

class MainActivity : Activity(), NavigationView.OnNavigationItemSelectedListener,
    DialogInterface.OnClickListener {
    private var mainLayout: RelativeLayout? = null
    /**
     * Set to true just before prepareVpn. updateStatus runs the connected path (connect time, ad,
     * connected dialog) only while this is true, then clears it, so a status 5 seen after a plain
     * resume does not replay that path.
     */
    private var connecting = false
    private var contentView: View? = null
    private var vpnCallback: VpnServiceBinder? = null
    /**
     * Index into ServerLocations.serverNames and flagIds; in onActivityResult the value 0 means
     * "pick a random server ip" rather than the first entry.
     */
    private var selectedIndex = 0
    /**
     * Replaced by a new SharedPrefs in "read" or "edit" mode right before each use, so its mode
     * depends on the last caller.
     */
    private var prefs: SharedPrefs? = null
    private var locationDialog: Dialog? = null
    private var connectedDialog: Dialog? = null
    private var disconnectedDialog: Dialog? = null
    /**
     * Passed to startUpdateFlowForResult and matched in onActivityResult to tell update results
     * apart from the consent result, which uses 0.
     */
    private val updateRequestCode = 124
    private var exitDialog: Dialog? = null
    private var disconnectedCountryImage: ImageView? = null
    private var connectedCountryName: TextView? = null
    private var connectedImage: ImageView? = null
    /**
     * Set to false in onCreate and not set again in this class, so the status 6 branch of
     * updateStatus always restores the button's full alpha.
     */
    private var connectEnabled: Boolean? = null
    private var appUpdateManager: AppUpdateManager? = null
    private var locationList: RecyclerView? = null

    private var drawerLayout: DrawerLayout? = null

    /**
     * Traffic counters are filled in only while this is true and the status is 5.
     */
    private var connected = false
    private var connectButton: ImageView? = null
    private var downloadText: TextView? = null
    private var uploadText: TextView? = null

    // Service states: 1 and 4 are connecting, 5 is connected, 6 is idle
    private var lastState = 6

    /**
     * Stays null until the binder's first onServiceUpdate; the connect button treats null as "not
     * connected".
     */
    private var vpnService: OpenVpnService? = null
    private var flagImage: ImageView? = null
    private var locationView: TextView? = null
    private var flagLayout: RelativeLayout? = null
    /**
     * True from onCreate until the first service update, which then syncs the shown server with
     * the service state once.
     */
    private var needsRefresh = false

    private var menuButton: ImageView? = null
    lateinit var reviewManager: ReviewManager
    private var rateUsImage: ImageView? = null
    /**
     * Value read from and written back to the "open_count" preference in onCreate.
     */
    private var openCount = 0

    private var navigationView: NavigationView? = null

    /**
     * This is built once in onCreate and shown from onBackPressed, so onCreate must run it before
     * any back press. It is not cancelable, so only its buttons close it. The exit button (id rate)
     * sends the task to the background rather than finishing the activity.
     */
    private fun buildExitDialog() {
        exitDialog = Dialog(this)
        exitDialog!!.setContentView(R.layout.exit_dialog)
        val cancelRate: TextView = exitDialog!!.findViewById(R.id.cancel_rate)
        val exit: TextView = exitDialog!!.findViewById(R.id.rate)
        val rateApp: TextView = exitDialog!!.findViewById(R.id.rating)
        exitDialog!!.findViewById<View>(R.id.exit_ad)
        exit.setOnClickListener {
            moveTaskToBack(true)
            exitDialog!!.dismiss()
        }
        rateApp.setOnClickListener { showRatingDialog() }
        cancelRate.setOnClickListener { exitDialog!!.dismiss() }
        exitDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        exitDialog!!.setCancelable(false)
    }

    /**
     * Each handled item runs its action and then closes the drawer; an unknown id returns true at
     * once and leaves the drawer as it is.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_about -> {
                val intent = Intent(this, AboutusActivityostostudio::class.java)
                startActivity(intent)
            }
            R.id.nav_privacy -> {
                val intent = Intent(this, PrivacyPolicyostostudio::class.java)
                startActivity(intent)
            }
            R.id.nav_contact_us -> {
                sendFeedbackEmail()
            }
            R.id.nav_rate -> {
                showRatingDialog()
            }
            R.id.nav_share -> {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    """Download ${resources.getString(R.string.app_name)} : https://play.google.com/store/apps/details?id=$packageName"""
                )
                intent.type = "text/plain"
                startActivity(intent)
            }
            else -> return true
        }
        drawerLayout!!.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * A full-screen dialog whose list holds every ServerLocations entry. Picking a row saves the
     * index, updates the main screen and at once starts a connect attempt, so choosing a location
     * also connects.
     */
    private fun buildLocationDialog() {
        locationDialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar)
        locationDialog!!.setContentView(R.layout.location_window)
        locationList = locationDialog!!.findViewById(R.id.rv)
        locationList?.layoutManager = LinearLayoutManager(this)
        locationList?.adapter = LocationAdapter(
            ServerLocations.serverNames, ServerLocations.flagIds
        ) { index: Int ->
            prefs = SharedPrefs(
                baseContext, "app_data", "edit"
            )
            selectedIndex = index
            prefs!!.putInt("spiner_index", selectedIndex)
            locationView!!.text =
                ServerLocations.serverNames[selectedIndex]
            flagImage!!.setImageResource(ServerLocations.flagIds[selectedIndex])
            connecting = true
            prepareVpn()
            locationDialog!!.dismiss()

        }
        locationDialog!!.findViewById<ImageView>(R.id.ic_back_tv).setOnClickListener {
            locationDialog!!.dismiss()
        }
    }

    /**
     * Built again before each showing so the flag and name come from the selectedIndex current at
     * that moment.
     */
    private fun buildConnectedDialog() {
        connectedDialog =
            Dialog(this, android.R.style.Theme_Light_NoTitleBar)
        connectedDialog!!.setContentView(R.layout.vpn_connected_activity)
        connectedImage = connectedDialog!!.findViewById(R.id.image_connected)
        connectedCountryName = connectedDialog!!.findViewById(R.id.connection_county_name)
        connectedImage!!.setImageResource(ServerLocations.flagIds[selectedIndex])
        connectedCountryName!!.text = ServerLocations.serverNames[selectedIndex]
        connectedDialog!!.findViewById<ImageView>(R.id.toolbar_back_button).setOnClickListener {
            connectedDialog!!.dismiss()
        }
    }

    /**
     * Like the connected dialog, rebuilt each time so the flag matches the current selectedIndex.
     */
    private fun buildDisconnectedDialog() {
        disconnectedDialog =
            Dialog(this, android.R.style.Theme_Light_NoTitleBar)
        disconnectedDialog!!.setContentView(R.layout.vpn_disconnected_activity)
        disconnectedCountryImage = disconnectedDialog!!.findViewById(R.id.country_image_connected)
        disconnectedCountryImage!!.setImageResource(ServerLocations.flagIds[selectedIndex])
        disconnectedDialog!!.findViewById<ImageView>(R.id.toolbar_back_button).setOnClickListener {
            disconnectedDialog!!.dismiss()
        }
    }

    /**
     * Not cancelable, so only Yes or No closes it. Yes disconnects through the binder first, then
     * shows the disconnected dialog either after a loaded interstitial is dismissed or at once
     * when none is loaded.
     */
    private fun confirmDisconnect() {
        val builder =
            AlertDialog.Builder(this, R.style.disconnectdialog)
        builder.setCancelable(false)
        builder.setTitle(R.string.wantToDisconnect)
        builder.setPositiveButton("Yes") { _, _ ->
            vpnCallback!!.connection.disconnect()
            val interstitialAd = AdLoader.interstitialAd
            if (interstitialAd != null) {
                interstitialAd.show(this)
                AdLoader.interstitialAd!!.fullScreenContentCallback =
                    object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            super.onAdDismissedFullScreenContent()
                            // The shared ad is cleared and a new load requested so the same
                            // interstitial is not shown twice.
                            AdLoader.interstitialAd = null
                            AdController.getInstance()?.loadInterstitial(this@MainActivity)
                            buildDisconnectedDialog()
                            disconnectedDialog!!.show()
                        }
                    }
            } else {
                buildDisconnectedDialog()
                disconnectedDialog!!.show()

            }

        }
        builder.setNegativeButton("No") { _, _ -> }
        builder.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(requestCode, resultCode, result)
        // The result code is handed on as this activity's own result.
        setResult(resultCode)
        // Both result paths land here: request code 0 comes from the VPN consent screen, or from
        // prepareVpn calling this directly when consent already exists, and updateRequestCode
        // comes from the update flow. Only the consent result starts the tunnel service.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            var spinerIndex = selectedIndex
            // Index 0 stands for an automatic choice: a random entry of ServerLocations.serverIps
            // is used instead. With 5 ids, nextInt gives 0 to 4, so index 0 itself can still be
            // picked.
            if (spinerIndex == 0) {
                Log.d("spinerIndex_1", "$spinerIndex")
                spinerIndex = Random().nextInt(ServerLocations.serverIps.size)
            }
            // The registry is emptied before the lookup, so earlier profiles are dropped each time
            // a connection starts.
            ProfileRegistry.profiles.clear()
            val profileId =
                ProfileRegistry.getProfile(ServerLocations.serverIps[spinerIndex]).getUuid().toString()
            // Only the profile UUID travels to the service, under the "app.norneza.sharp.vpn.UUID"
            // extra key.
            val serviceIntent =
                Intent(baseContext, OpenVpnService::class.java)
            serviceIntent.putExtra(
                "app.norneza.sharp.vpn.UUID", profileId
            )
            startService(serviceIntent)
        }
        if (requestCode == updateRequestCode) {
            // A failure other than a user cancel shows a toast and checks for the update again,
            // which can reopen the immediate update flow; a cancel only shows a toast.
            if (resultCode != RESULT_OK) {
                if (resultCode != RESULT_CANCELED) {
                    Toast.makeText(
                        applicationContext,
                        "Update Failed! Result Code: $resultCode",
                        Toast.LENGTH_LONG
                    )
                        .show()
                    checkAppUpdate()
                } else
                    Toast.makeText(
                        applicationContext,
                        "Update canceled by user! Result Code: $resultCode",
                        Toast.LENGTH_LONG
                    ).show()
            } else {
                Toast.makeText(
                    applicationContext,
                    "Update success! Result Code: $resultCode",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * A back press closes an open drawer first; only with the drawer closed does it show the exit
     * dialog, which onCreate built, so the activity is not finished here.
     */
    override fun onBackPressed() {
        if (drawerLayout!!.isDrawerOpen(GravityCompat.START)) {
            drawerLayout!!.closeDrawer(GravityCompat.START)
        } else {
            setResult(RESULT_CANCELED)
            exitDialog!!.show()
        }
    }

    /**
     * Needed to satisfy DialogInterface.OnClickListener; it does nothing.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {}

    @SuppressLint("CutPasteId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any findViewById below, or the lookups return null and the later !!
        // calls throw.
        setContentView(R.layout.activityhome)
        appUpdateManager = AppUpdateManagerFactory.create(applicationContext)
        checkAppUpdate()
        reviewManager = ReviewManagerFactory.create(this)
        // The count is read before it is incremented, so the check sees the value left by earlier
        // launches; a review is asked for once that value is at least 1.
        val launchCount = FirstLaunchHelper.getLaunchCount(this)
        FirstLaunchHelper.incrementLaunchCount(this)
        if (launchCount >= 1) {
            requestInAppReview()
        }
        // Ads are loaded only in the initialization callback, after the Mobile Ads SDK reports it
        // is ready.
        MobileAds.initialize(this) {
            AdController.getInstance()?.loadAds(this)
        }
        needsRefresh = true
        menuButton = findViewById(R.id.share_us_tv)
        // Built here so onBackPressed can always show it.
        buildExitDialog()
        drawerLayout = findViewById(R.id.activity_main)
        val actionBarDrawerToggle =
            ActionBarDrawerToggle(
                this,
                drawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
            )
        drawerLayout?.addDrawerListener(actionBarDrawerToggle)
        actionBarDrawerToggle.syncState()
        rateUsImage = findViewById(R.id.rate_us_tv)
        rateUsImage!!.setOnClickListener { showRatingDialog() }
        connectButton = findViewById(R.id.img_stts)

        val statusImage = findViewById<ImageView>(R.id.icon_status)

        downloadText = findViewById(R.id.textView7)
        uploadText = findViewById(R.id.textView22)
        locationView = findViewById(R.id.location_view)
        flagImage = findViewById(R.id.img_flg)
        flagLayout = findViewById(R.id.imageView7)
        mainLayout = findViewById(R.id.main_layout)
        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        navigationView = findViewById(R.id.nav_view)
        navigationView?.setNavigationItemSelectedListener(this)
        mainLayout?.visibility = View.VISIBLE
        // Built once here; later picks only show and dismiss the same dialog.
        buildLocationDialog()
        connectEnabled = false
        menuButton?.setOnClickListener {
            if (!drawerLayout?.isDrawerOpen(GravityCompat.START)!!) {
                drawerLayout?.openDrawer(GravityCompat.START)
            } else {
                drawerLayout?.closeDrawer(GravityCompat.START)
            }
        }
        // A tap on the flag shows a loaded interstitial first and opens the picker when the ad is
        // dismissed; with no ad loaded the picker opens at once.
        flagLayout?.setOnClickListener {

            val interstitialAd = AdLoader.interstitialAd
            if (interstitialAd != null) {
                interstitialAd.show(this)
                AdLoader.interstitialAd!!.fullScreenContentCallback =
                    object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            super.onAdDismissedFullScreenContent()
                            showLocationPicker()
                            AdLoader.interstitialAd = null
                            AdController.getInstance()?.loadInterstitial(this@MainActivity)
                        }
                    }
            } else {
                showLocationPicker()

            }

        }
        // Status 5 means connected, so the tap asks to disconnect; any other status, or a service
        // not yet bound, starts a connect attempt.
        connectButton?.setOnClickListener {
            if (vpnService?.getStatus() == 5) {
                confirmDisconnect()
            } else {
                connecting = true
                prepareVpn()
            }
        }

        prefs =
            SharedPrefs(baseContext, "app_data", "read")
        openCount = prefs!!.getInt("open_count")
        prefs!!.getInt("rate_index")
        // Only a nonzero stored count goes up: a stored 3 is written back as 4, while a stored 0
        // is written back as 0.
        if (openCount != 0) {
            openCount += 1
        }

        prefs = SharedPrefs(
            baseContext, "app_data", "edit"
        )
        prefs!!.putInt("open_count", openCount)
    }

    /**
     * The banner ad view is destroyed before the activity goes away so it does not outlive it.
     */
    override fun onDestroy() {
        if (AdController.getInstance()?.getAdView() != null) {
            AdController.getInstance()?.getAdView()!!.destroy()
        }

        super.onDestroy()
    }

    override fun onPause() {
        // Unbinding here pairs with the new binder created in each onResume, so only one binder is
        // live at a time.
        vpnCallback!!.unbind()
        vpnCallback!!.stopUpdates()
        if (AdController.getInstance()?.getAdView() != null) {
            AdController.getInstance()?.getAdView()!!.pause()
        }
        super.onPause()
    }

    /**
     * Lifecycle counterpart of onPause: recreates the service binder and resumes the banner ad.
     */
    override fun onResume() {
        super.onResume()
        // A new binder is created on every resume, and onPause unbinds it, so vpnCallback is never
        // null in onPause. vpnService stays null until the first onServiceUpdate, and a connect
        // tap before then starts a connection.
        vpnCallback =
            object : VpnServiceBinder(this@MainActivity, false) {
                @SuppressLint("ResourceAsColor", "SetTextI18n")
                override fun onServiceUpdate(service: OpenVpnService) {
                    vpnService = service
                    updateStatus(service)
                    // Runs once after onCreate. If the service is already connected, the stored
                    // index is restored and the connected image shown; otherwise the stored index
                    // is reset to 0, the random-server choice.
                    if (needsRefresh) {
                        if (vpnService!!.getStatus() == 5) {
                            prefs = SharedPrefs(
                                baseContext, "app_data", "read"
                            )
                            selectedIndex = prefs!!.getInt("spiner_index")
                            connectButton!!.setImageResource(R.drawable.connect_tapbtn_)
                            connected = true

                        } else {
                            prefs = SharedPrefs(
                                baseContext, "app_data", "edit"
                            )
                            selectedIndex = 0
                            prefs!!.putInt("spiner_index", selectedIndex)
                            connected = false
                        }

                        if (ServerLocations.serverNames != null) {
                            locationView!!.text =
                                ServerLocations.serverNames[selectedIndex]
                            flagImage!!.setImageResource(ServerLocations.flagIds[selectedIndex])
                        }
                        needsRefresh = false

                    }
                }

            }
        if (AdController.getInstance()?.getAdView() != null) {
            AdController.getInstance()?.getAdView()!!.resume()
        }
    }

    @SuppressLint("ResourceAsColor", "SetTextI18n")
    fun updateStatus(service: OpenVpnService) {
        val status = service.getStatus()
        service.setActivity(this)
        if (lastState != status) {
            // Statuses 1 and 4 lock the connect button and location views and dim the flag to
            // alpha 100 of 255 while a connection is in progress.
            if (status == 1 || status == 4) {
                connectButton!!.isEnabled = false
                connectButton!!.setImageResource(R.drawable.connect_tapbtn_connecting)
                locationView!!.isEnabled = false
                flagImage!!.isEnabled = false
                flagImage!!.imageAlpha = 100
            } else if (status == 5) {
                if (connecting) {
                    connectButton!!.isEnabled = true
                    connecting = false
                    locationView!!.isEnabled = true
                    flagImage!!.isEnabled = true
                    flagImage!!.imageAlpha = 255
                    connectButton!!.imageAlpha = 255
                    connectButton!!.setImageResource(R.drawable.connect_tapbtn_)
                    // The connect time is stored on the service only on this first connected
                    // update after a user-started attempt.
                    service.setConnectTime(Date())
                    connected = true
                    val interstitialAd = AdLoader.interstitialAd
                    if (interstitialAd != null) {
                        interstitialAd.show(this)
                        // The listener is attached to the ad already being shown so the connected
                        // dialog opens after that ad closes.
                        AdLoader.interstitialAd!!.fullScreenContentCallback =
                            object : FullScreenContentCallback() {
                                override fun onAdDismissedFullScreenContent() {
                                    // Called when fullscreen content is dismissed.
                                    super.onAdDismissedFullScreenContent()
                                    AdLoader.interstitialAd = null
                                    AdController.getInstance()?.loadInterstitial(this@MainActivity)
                                    buildConnectedDialog()
                                    connectedDialog!!.show()
                                }
                            }
                    } else {

                        buildConnectedDialog()
                        connectedDialog!!.show()

                    }


                }
            } else if (status == 6) {
                // Idle shows the disconnected image and unlocks every control so a new connection
                // can be started.
                connectButton!!.setImageResource(R.drawable.disconnect_tapbtn_)
                connectButton!!.isEnabled = true
                if (!connectEnabled!!) {
                    connectButton!!.imageAlpha = 255
                }
                locationView!!.isEnabled = true
                flagImage!!.isEnabled = true
                flagImage!!.imageAlpha = 255
                connected = false
            }
            // Saved only on a change, so a repeated status does not rerun the branches above.
            lastState = status
        }
        // Traffic text comes from the binder's rx and tx byte counts, run through the service's
        // shared formatter.
        if (status == 5) {
            if (connected) {
                val trafficFormatter: OpenVpnService.TrafficFormatter =
                    OpenVpnService.trafficFormatter
                downloadText!!.text =
                    trafficFormatter.format(vpnCallback!!.traffic.rxBytes, true)
                uploadText!!.text =
                    trafficFormatter.format(vpnCallback!!.traffic.txBytes, true)
            }
        } else if (lastState == 6) {
            connected = false
            downloadText!!.text = "0 Mbps"
            uploadText!!.text = "0 Mbps"
        }
    }

    fun setView(view: View?) {
        contentView = view
    }

    /**
     * VpnService.prepare returns an intent when the user must still grant consent and null when
     * consent already exists. Either way the result reaches onActivityResult with request code 0;
     * an exception from prepare or from launching the intent ends the attempt without notice.
     */
    private fun prepareVpn() {
        val intent = try {
            VpnService.prepare(this)
        } catch (e: Exception) {
            return
        }
        if (intent != null) {
            try {
                startActivityForResult(intent, 0)
            } catch (e: Exception) {
                return
            }
        } else {
            onActivityResult(0, RESULT_OK, null)
        }
    }

    /**
     * Shows the dialog made in onCreate, so it must not be called before onCreate runs.
     */
    fun showLocationPicker() {
        locationDialog!!.show()
    }

    /**
     * Starts an immediate update when one is available and allowed, and also resumes a
     * developer-triggered update already in progress; any other state does nothing. Its result
     * arrives in onActivityResult under updateRequestCode.
     */
    private fun checkAppUpdate() {

        val appUpdateInfoTask = appUpdateManager!!.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(
                    AppUpdateType.IMMEDIATE
                )
            ) {
                startUpdateFlow(appUpdateInfo)
            } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                startUpdateFlow(appUpdateInfo)
            }
        }

    }

    /**
     * A SendIntentException is printed and otherwise ignored, so no update screen appears.
     */
    private fun startUpdateFlow(appUpdateInfo: AppUpdateInfo) {
        try {
            appUpdateManager!!.startUpdateFlowForResult(
                appUpdateInfo,
                AppUpdateType.IMMEDIATE,
                this,
                updateRequestCode
            )
        } catch (e: IntentSender.SendIntentException) {
            e.printStackTrace()
        }
    }

    /**
     * The review flow launches only if the request task succeeds; the empty completion listener
     * means nothing follows it, and the Play review API does not tell whether the user left a
     * review.
     */
    private fun requestInAppReview() {
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { requestReview ->
            if (requestReview.isSuccessful) {
                val reviewInfo = requestReview.result
                val flow = reviewManager.launchReviewFlow(this, reviewInfo)
                flow.addOnCompleteListener { }
            }
        }
    }

    /**
     * The callback receives the message the user submits and posts it as the form field "msg" in a
     * POST request; both the response and any error are ignored.
     */
    private fun showRatingDialog() {
        val ratingDialog: g_2 = g_2.c_2(this)
            .D(R.color.colorPrimary)
            .A(R.color.colorPrimary)
            .F(4F)
            .E(R.color.colorPrimary).C { message: String ->
                val responseListener: Response.Listener<String?> =
                    Response.Listener<String?> { response: String? -> }
                val errorListener: Response.ErrorListener =
                    Response.ErrorListener { error: VolleyError? -> }
                val request: StringRequest = object : StringRequest(
                    Request.Method.POST, "https://api.example/api.php?action=get_all_serversuser.php",
                    responseListener, errorListener
                ) {
                    override fun getParams(): Map<String, String> {
                        val params: MutableMap<String, String> = HashMap()
                        params["msg"] = message
                        return params
                    }
                }
                // One request queue serves every submitted message.
                val volleyRateQueue = rateQueue ?: Volley.newRequestQueue(applicationContext)
                rateQueue = volleyRateQueue
                volleyRateQueue.add(request)

            }.z()
        ratingDialog.show()

    }

    /**
     * The mail intent is limited to one package with setPackage, so the chooser offers only that
     * app; body and CC are empty and the subject is the app name.
     */
    private fun sendFeedbackEmail() {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        sendIntent.putExtra(Intent.EXTRA_TEXT, "")
        sendIntent.putExtra(Intent.EXTRA_CC, "")
        sendIntent.type = "text/html"
        sendIntent.setPackage("com.google.android.gm")
        startActivity(Intent.createChooser(sendIntent, "Send mail"))
    }

    companion object {
        /**
         * Shared by every MainActivity instance; it stays null until the first message is
         * submitted.
         */
        private var rateQueue: RequestQueue? = null
    }
}
