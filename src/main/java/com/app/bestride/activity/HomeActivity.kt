/*
 * Runs the home screen: a map centred on the user's position, a sliding side drawer, and a
 * pickup/drop-off search panel that starts a ride search. onCreate restores saved location state
 * and builds the drawer, whose setup loads the map; onMapReady starts a location-permission check.
 * The first location fix runs one-time setup guarded by isCalled: it centres the map,
 * reverse-geocodes the pickup and attaches the field listeners. Typing runs a debounced place
 * search or filters recentList into addressList. Chosen rows are geocoded into pickLat/pickLong
 * and dropLat/dropLong, which decide whether finding a ride is enabled. focusType and manualType
 * are shared by every listener.
 */
package com.app.bestride.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.app.bestride.ApplicationLoader
import com.app.bestride.CommonMethods
import com.app.bestride.ParentActivity
import com.app.bestride.R
import com.app.bestride.adapter.AddressAdapter
import com.app.bestride.adapter.RecentAddressAdapter
import com.app.bestride.api.ApiList
import com.app.bestride.api.RequestCode
import com.app.bestride.api.RequestListener
import com.app.bestride.api.RestClient
import com.app.bestride.customclasses.CircleImageView
import com.app.bestride.customclasses.CustomMenuItem
import com.app.bestride.listeners.DialogConfirmationListener
import com.app.bestride.listeners.DialogDismissListener
import com.app.bestride.listeners.MenuOpenListener
import com.app.bestride.listeners.OnItemClickListener
import com.app.bestride.listeners.SetDefaultCardListener
import com.app.bestride.listeners.UpdateAddressListener
import com.app.bestride.listeners.UpdateImageListener
import com.app.bestride.loginhelper.LoginHelper
import com.app.bestride.loginhelper.UserBaseModel
import com.app.bestride.model.Cards
import com.app.bestride.model.Geocode
import com.app.bestride.model.GoogleSearch
import com.app.bestride.model.RecentAddress
import com.app.bestride.model.UserAddresses
import com.app.bestride.navigationdrawer.call.DragListener
import com.app.bestride.navigationdrawer.call.DragStateListener
import com.app.bestride.navigationdrawer.slider.SlidingRootNav
import com.app.bestride.navigationdrawer.slider.SlidingRootNavBuilder
import com.app.bestride.utils.Constants
import com.app.bestride.utils.Content
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.Locale
import kotlinx.android.synthetic.main.activity_home.*
import org.qualario.commonlibrary.halper.ToastHelper
import org.qualario.commonlibrary.permission.PermissionCheck
import org.qualario.commonlibrary.utils.ActivityNav
import org.qualario.commonlibrary.utils.SharedPreferance
import org.json.JSONObject

/**
 * Acts as its own click listener, drawer-open listener, map callback, REST result listener for
 * each RequestCode it posts, and update listener that AddAddressActivity calls back through
 * onUpdateAddress.
 */
class HomeActivity : ParentActivity(), View.OnClickListener, MenuOpenListener, OnMapReadyCallback,
    RequestListener<Any>, UpdateAddressListener {

    /**
     * Set once in selSlidingRootView during onCreate; later code reads it with !!, so nothing may
     * use it before the drawer is built.
     */
    private var slidingRootNav: SlidingRootNav? = null
    /**
     * Stays null until onMapReady; captureMapScreen, the ivGps click and setLocationBottomSheetUI
     * all use it with !!.
     */
    private var mMap: GoogleMap? = null
    /**
     * These drawer views live in the layout that slidingRootNav inflates, not in the activity
     * content, and are only assigned in initMenuItems.
     */
    private lateinit var constraintParent: ConstraintLayout
    private lateinit var ivProfile: CircleImageView
    private lateinit var tvMobileNo: TextView
    private lateinit var menuItemMyPlan: CustomMenuItem
    private lateinit var menuItemPayment: CustomMenuItem
    private lateinit var menuItemFreeSearches: CustomMenuItem
    private lateinit var menuItemHistory: CustomMenuItem
    private lateinit var menuItemHelp: CustomMenuItem
    private lateinit var tvVersionName: TextView
    /**
     * The two cards are moved and squashed by the drawer's drag listener to form layered panels
     * behind the sliding content.
     */
    private lateinit var cardOne: CardView
    private lateinit var cardTwo: CardView
    /**
     * Set only by expand() and collapse(); onBackPressed reads it to decide whether Back closes
     * the search panel.
     */
    var isExpand: Boolean = false
    /**
     * Request code for the system dialog that resolves location settings, checked in
     * onActivityResult.
     */
    private val REQUEST_CHECK_SETTINGS: Int = 100

    /**
     * Location objects are built in locationInIt; startLocationUpdates uses the settings client,
     * request and callback with !!, so locationInIt must run first.
     */
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mSettingsClient: SettingsClient? = null
    private var mLocationRequest: LocationRequest? = null
    private var mLocationSettingsRequest: LocationSettingsRequest? = null
    private var mLocationCallback: LocationCallback? = null
    private lateinit var addressAdapter: AddressAdapter
    /**
     * Becomes true in locationInIt. onStop and onPause read it to decide whether to remove
     * updates, and onSaveInstanceState writes it to the bundle.
     */
    private var mRequestingLocationUpdates: Boolean? = false
    private var mLastUpdateTime: String? = null
    /**
     * Latest fix, from the location callback or restored from the saved bundle. The GPS button,
     * reverse geocoding and map setup all read it with !!.
     */
    var mCurrentLocation: Location? = null
    /**
     * Added only the first time setLocationBottomSheetUI runs; later fixes do not move it.
     */
    private var marker: Marker? = null
    /**
     * Rows shown in the vertical search list: the recent addresses that match the typed text,
     * followed by place predictions that carry 0.0 coordinates.
     */
    private var addressList: ArrayList<RecentAddress> = ArrayList()
    /**
     * Server-side recent addresses. Each RECENT_ADDRESS response appends to it, and the
     * ADD_USER_SEARCHES branch clears it before fetching again.
     */
    private var recentList: ArrayList<RecentAddress> = ArrayList()
    /**
     * When false, the next text change of three or more characters keeps the field's coordinates
     * and flips this back to true. Code sets it false before each programmatic setText so that
     * filling a field does not wipe the coordinates it just stored.
     */
    private var manualType: Boolean = true
    /**
     * Coordinates and title of each end. A latitude of 0.0 means the end is unset, and
     * enableDisableFindRide checks only the latitudes.
     */
    private var pickLat: Double = 0.0
    private var pickLong: Double = 0.0
    private var pickTitle = ""
    private var dropLat: Double = 0.0
    private var dropLong: Double = 0.0
    private var dropTitle = ""
    /**
     * 1 targets pickup and 2 targets drop-off. Set by the focus listeners, the bottom-sheet slide,
     * recent-item taps and onActivityResult; the starting 0 falls into the drop-off branch of
     * setSelectItemLocation.
     */
    private var focusType: Int = 0
    /**
     * startLocationUpdates launches the settings-resolution dialog only while this is false.
     */
    var isShowPermission = false
    /**
     * Holds the pending debounced search; getGoogleSearchPlaces schedules a new one only while
     * this is null.
     */
    var runnable: Runnable? = null
    /**
     * Debounce delay in milliseconds before the scheduled place search runs.
     */
    var delay: Long = 1000
    var lastSearch = ""
    /**
     * Latest text typed into whichever field has focus, stored just before getGoogleSearchPlaces
     * is called.
     */
    var input = ""


    /**
     * Saved location state is restored first. selSlidingRootView then builds the drawer, which in
     * turn wires the menu and starts the asynchronous map load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        restoreValuesFromBundle(savedInstanceState);
        selSlidingRootView(savedInstanceState)
        ivBack.setOnClickListener(this)
    }

    /*set sliding view*/
    private fun selSlidingRootView(savedInstanceState: Bundle?) {
        // The drag distance is 65% of the screen width in dp; for example, 1080 px at density 3
        // gives 360 dp and a value of 234.
        val resources = this.resources
        val displayMetrics = resources.displayMetrics
        Log.e("height", "" + displayMetrics.heightPixels)
        val dpWidth = displayMetrics.widthPixels / displayMetrics.density
        slidingRootNav = SlidingRootNavBuilder(this)
            .withToolbarMenuToggle(toolbar)
            .withMenuOpened(false)
            .withDragDistance((dpWidth * 0.65).toInt())
            .withRootViewScale(0.75f)
            .withContentClickableWhenMenuOpened(true)
            .withSavedState(savedInstanceState)
            .withMenuLayout(R.layout.drawer_layout)
            .addDragListener(object : DragListener {
                // `progress` runs from 0 (closed) to 1 (open). At progress 1, cardTwo is
                // scaled to 0.55 in height and shifted 0.65 of `cardParent`'s width. cardOne is
                // scaled to 0.65 and shifted 0.7. This leaves cardTwo smaller and behind.
                override fun onDrag(progress: Float) {
                    // At progress 0 both x arguments are 1, so each card is pushed one full
                    // cardParent width to the right at full height. At progress 0.5, cardTwo gets
                    // x 0.825 and y 0.775.
                    scallingOne(1 - (0.35f * progress), 1 - (0.45f * progress), cardTwo)
                    scallingOne(1 - (0.3f * progress), 1 - (0.35f * progress), cardOne)
                    // The corner radius grows linearly from 0 when closed to 40 when fully open.
                    setRadiusWithOutAnim(cardParent, progress)
                }
            })
            .addDragStateListener(object : DragStateListener {
                override fun onDragStart() {

                }

                // Re-applies the status bar and overlay once a drag settles, whichever way it
                // ended.
                override fun onDragEnd(isMenuOpened: Boolean) {
                    changeStatusBar()
                }
            })
            .setMenuOpenListener(this)
            .inject()
        // Must run after inject(), because the menu views are looked up through
        // slidingRootNav.layout.
        initMenuItems()
    }

    private fun initMenuItems() {
        constraintParent = slidingRootNav!!.layout.findViewById(R.id.constraintParent)
        ivProfile = slidingRootNav!!.layout.findViewById(R.id.ivProfile)
        tvMobileNo = slidingRootNav!!.layout.findViewById(R.id.tvMobileNo)
        // Fills ivProfile and tvMobileNo, so it has to come after both lookups.
        setProfileImage()
        menuItemMyPlan = slidingRootNav!!.layout.findViewById(R.id.menuItemMyPlan)
        menuItemPayment = slidingRootNav!!.layout.findViewById(R.id.menuItemPayment)
        menuItemFreeSearches = slidingRootNav!!.layout.findViewById(R.id.menuItemSearches)
        menuItemHistory = slidingRootNav!!.layout.findViewById(R.id.menuItemHistory)
        menuItemHelp = slidingRootNav!!.layout.findViewById(R.id.menuItemHelp)
        tvVersionName = slidingRootNav!!.layout.findViewById(R.id.tvVersionName)
        cardOne = slidingRootNav!!.layout.findViewById(R.id.cardOne)
        cardTwo = slidingRootNav!!.layout.findViewById(R.id.cardTwo)
        // The decorative cards keep a fixed radius; only cardParent's radius follows the drag
        // progress.
        cardOne.radius = 40f
        cardTwo.radius = 40f
        ivProfile.setOnClickListener(onClickMyAccount)
        tvMobileNo.setOnClickListener(onClickMyAccount)
        menuItemPayment.menuItemConstraint.setOnClickListener(onClickPayment)
        menuItemMyPlan.menuItemConstraint.setOnClickListener(onClickMyPlan)
        menuItemFreeSearches.menuItemConstraint.setOnClickListener(onClickFreeSearches)
        menuItemHistory.menuItemConstraint.setOnClickListener(onClickHistory)
        menuItemHelp.menuItemConstraint.setOnClickListener(onClickHelp)
        // Shows the installed versionName with a "v " prefix.
        tvVersionName.text =
            "v " + this.packageManager.getPackageInfo(this.packageName, 0).versionName
        // Applies the initial closed-drawer styling, then starts loading the map.
        changeStatusBar()
        setMapInIt()
    }

    fun setProfileImage() {
        // Caches the image on disk and shows the default user icon while loading or on failure.
        // The MyAccountActivity listener calls this again after the profile image changes.
        val options: RequestOptions = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.ic_user_icon)
            .error(R.drawable.ic_user_icon)
        Glide.with(this).load(LoginHelper.getInstance()!!.profileImage()).apply(options)
            .into(ivProfile)
        tvMobileNo.text = LoginHelper.getInstance()!!.mobileWithCountry
    }

    /**
     * Closed drawer: hides the overlay, refreshes the home/work rows, and draws the layout behind
     * a transparent status bar with dark icons. Open drawer: shows the overlay, applies
     * CommonMethods' status-bar styling and collapses the search panel.
     */
    private fun changeStatusBar() {
        if (slidingRootNav!!.isMenuClosed) {
            rlTransperentTop.visibility = View.GONE
            setAddresses()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window = this.window
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                window.statusBarColor = Color.TRANSPARENT
            }
        } else {
            rlTransperentTop.visibility = View.VISIBLE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CommonMethods.setStatusBarWithImage(this)
            }
            collapse()
        }
    }

    /**
     * x is a fraction of cardParent's width used as a horizontal offset, not a scale. Width scale
     * is reset to 1 and only the height scales by y; for example, a 1000 px parent and x 0.65 give
     * translationX 650.
     */
    private fun scallingOne(x: Float, y: Float, view: View) {
        val width: Float = cardParent.width * x
        view.scaleX = 1f
        view.translationX = width
        view.scaleY = y
    }

    /**
     * Casts to CardView, so callers must pass a CardView (here cardParent); the radius is value ×
     * 40.
     */
    private fun setRadiusWithOutAnim(v: View, value: Float) {
        (v as CardView).radius = (value) * 40f
    }

    /**
     * Drawer-open callback from MenuOpenListener; shows the transparent overlay above the content.
     */
    override fun menuOpen() {
        rlTransperentTop.visibility = View.VISIBLE
        Log.e("menuopen", "true")
    }

    /**
     * Sets the static listener on MyAccountActivity before opening it, so a changed profile image
     * refreshes this drawer.
     */
    private val onClickMyAccount = object : View.OnClickListener {
        override fun onClick(p0: View?) {
            val context: Activity = this@HomeActivity
            MyAccountActivity.listener = object : UpdateImageListener {
                override fun onUpdateImageProfile() {
                    setProfileImage()
                }
            }
            // Users whose registerStep is not the finished status open the account screen with the
            // IS_FROM_SIDEMENU extra; finished users go through ActivityNav.
            if (!LoginHelper.getInstance()!!.registerStep.equals(Constants.USER_STATUS_FINISH))
                context.startActivity(
                    Intent(
                        context,
                        MyAccountActivity::class.java
                    ).putExtra(Constants.IS_FROM_SIDEMENU, true)
                )
            else
                ActivityNav.getInstance()!!
                    .callActivity(context, MyAccountActivity::class.java)
        }
    }
    /**
     * Each drawer item opens its screen through ActivityNav, with no extras.
     */
    private val onClickPayment = object : View.OnClickListener {
        override fun onClick(p0: View?) {
            ActivityNav.getInstance()!!.callActivity(this@HomeActivity, PaymentActivity::class.java)
        }
    }
    private val onClickMyPlan = object : View.OnClickListener {
        override fun onClick(p0: View?) {
            ActivityNav.getInstance()!!.callActivity(this@HomeActivity, MyPlanActivity::class.java)
        }
    }
    private val onClickFreeSearches = object : View.OnClickListener {
        override fun onClick(p0: View?) {
            ActivityNav.getInstance()!!.callActivity(this@HomeActivity, FreeSearchesActivity::class.java)
        }
    }
    private val onClickHistory = object : View.OnClickListener {
        override fun onClick(p0: View?) {
            ActivityNav.getInstance()!!.callActivity(this@HomeActivity, HistoryActivity::class.java)
        }
    }
    private val onClickHelp = object : View.OnClickListener {
        override fun onClick(p0: View?) {
            ActivityNav.getInstance()!!.callActivity(this@HomeActivity, HelpActivity::class.java)
        }
    }

    /**
     * Posts the user id; the list arrives in onComplete under RECENT_ADDRESS.
     */
    fun getRecentAddress() {
        val params = JSONObject()
        params.put("user_id", LoginHelper.getInstance()!!.userId)
        RestClient.getInstance().post(
            this,
            Request.Method.POST,
            ApiList.APIs.getRecentAddress.url,
            params,
            this,
            RequestCode.RECENT_ADDRESS,
            false,
            true
        )
    }

    /**
     * Posts the user id; the reply is handled in the DEFAULT_CARD_DETAILS branch of onComplete.
     */
    private fun getDefaultCardDetails() {
        val params = JSONObject()
        params.put("user_id", LoginHelper.getInstance()!!.userId)
        RestClient.getInstance().post(
            this,
            Request.Method.POST,
            ApiList.APIs.getDefaultUserCard.url,
            params,
            this,
            RequestCode.DEFAULT_CARD_DETAILS,
            false,
            true
        )
    }

    /**
     * Called once from initViews; its response decides between the renew-plan snapshot and loading
     * recent addresses.
     */
    private fun getUserProfile() {
        val params = JSONObject()
        params.put("user_id", LoginHelper.getInstance()!!.userId)
        RestClient.getInstance().post(
            this,
            Request.Method.POST,
            ApiList.APIs.getUserProfile.url,
            params,
            this,
            RequestCode.GET_USER_PROFILE,
            true,
            true
        )
    }

    /**
     * Sends both ends' titles, trimmed field text and coordinates. Success goes to the
     * ADD_USER_SEARCHES branch of onComplete; failure goes to onException, which opens the plan
     * screen.
     */
    private fun addUserSearches() {
        val params = JSONObject()
        params.put("user_id", LoginHelper.getInstance()!!.userId)
        params.put("pickup_title", pickTitle)
        params.put("pickup_location", etPickUpLocation.text.toString().trim())
        params.put("pickup_latitude", pickLat)
        params.put("pickup_longitude", pickLong)
        params.put("drop_title", dropTitle)
        params.put("drop_location", etDropOffLocation.text.toString().trim())
        params.put("drop_latitude", dropLat)
        params.put("drop_longitude", dropLong)

        RestClient.getInstance().post(
            this,
            Request.Method.POST,
            ApiList.APIs.addUserSearches.url,
            params,
            this,
            RequestCode.ADD_USER_SEARCHES,
            true,
            true
        )
    }

    /**
     * Dispatches each REST result by its request code and casts returnObject to the type that code
     * returns; each branch relies on RestClient producing that type.
     */
    override fun onComplete(requestCode: RequestCode, returnObject: Any, message: String) {
        when (requestCode) {
            RequestCode.RECENT_ADDRESS -> {
                // Appends rather than replaces, then rebuilds both the horizontal and the vertical
                // list from recentList.
                recentList.addAll(returnObject as Collection<RecentAddress>)
                setRecentAddressAdapter()
            }
            RequestCode.DEFAULT_CARD_DETAILS -> {
                val list: ArrayList<Cards> = ArrayList()
                list.addAll(returnObject as Collection<Cards>)
                // Both branches hide the payment prompt; only a non-empty list fills the card
                // view, using the first card.
                if (list.isNotEmpty()) {
                    tvPayment.visibility = View.GONE
                    constraintPayment.visibility = View.GONE
                    val mCard = list[0]
                    setCardDetails(mCard)
                } else {
                    tvPayment.visibility = View.GONE
                    constraintPayment.visibility = View.GONE
                }
            }
            RequestCode.GET_USER_PROFILE -> {
                // Stores the fresh profile first, so setAddresses and the renew-plan flag read the
                // new values.
                LoginHelper.getInstance()!!.saveLogin(returnObject as JSONObject)
                setAddresses()
                // When the renew-plan flag is 1, a map snapshot is taken after 500 ms and recent
                // addresses are not requested in that branch.
                if (LoginHelper.getInstance()!!.getIsShowRenewPlan() == 1) {
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            captureMapScreen()
                        }
                    }, 500)
                } else
                    getRecentAddress()
            }
            RequestCode.ADD_USER_SEARCHES -> {
                val jsonObject = returnObject as JSONObject
                // Read before the counters are overwritten, so the check below compares the old
                // free count with the new expiry flag. For example, old free 1 and isExpiry 1 show
                // the dialog first; old free 0 goes straight to ride details.
                val mainFreeSearches = LoginHelper.getInstance()!!.getFreeSearches()
                LoginHelper.getInstance()!!.setAvailableSearches(
                    jsonObject.getInt("availble_searches"))
                LoginHelper.getInstance()!!.setFreeSearches(
                    jsonObject.getInt("free_searches"))
                LoginHelper.getInstance()!!.setIsExpiry(jsonObject.getInt("isExpiry"))
                LoginHelper.getInstance()!!.setPlanType(jsonObject.getString("planType"))
                if (mainFreeSearches > 0 && jsonObject.getInt("isExpiry") == 1) {
                    recentList.clear()
                    getRecentAddress()
                    // The "##" placeholder in the message is replaced with the updated free-search
                    // count.
                    var finishMsg: String =
                        resources.getString(R.string.str_free_searches_desc).replace(
                            "##", LoginHelper.getInstance()!!.getFreeSearches().toString()
                        )
                    CommonMethods.showDialogWithTitleDesc(
                        this,
                        resources.getString(R.string.str_free_searches),
                        finishMsg, resources.getString(R.string.str_ok), false,
                        rlBottomSheet, object :
                            DialogDismissListener {
                            override fun dismissDialog() {
                                // Ride details open only after the dialog is dismissed, using the
                                // searchId from the same response.
                                goToRideDetailsActivity(jsonObject.getInt("searchId"))
                            }
                        })
                } else
                    goToRideDetailsActivity(jsonObject.getInt("searchId"))
            }
        }
    }

    /**
     * Needs mMap; the result goes to CaptureMapScreenCallback, which is given this activity.
     */
    private fun captureMapScreen() {
        mMap!!.snapshot(CaptureMapScreenCallback(this))
    }

    /**
     * Any failure of the search post, whatever its status, sends the user to BestRidePlanActivity
     * in payment mode; other failures show the error text as a toast.
     */
    override fun onException(statusCode: Int, error: String, requestCode: RequestCode) {
        if (requestCode == RequestCode.ADD_USER_SEARCHES) {
            val intent = Intent(this@HomeActivity, BestRidePlanActivity::class.java)
            intent.putExtra("isPayment", true)
            intent.putExtra("isFindRideFragment", true)
            (ActivityNav.getInstance())!!.callActivityIntent(
                this@HomeActivity, intent
            )
        } else {
            ToastHelper.showMessage(this, error)
        }
    }

    /**
     * Passes the trimmed field texts and the server's searchId to the ride details screen.
     */
    private fun goToRideDetailsActivity(searchId: Int) {
        val intent = Intent(this@HomeActivity, RideDetailsActivity::class.java)
        intent.putExtra("pickUp", etPickUpLocation.text.toString().trim())
        intent.putExtra("dropOff", etDropOffLocation.text.toString().trim())
        intent.putExtra("searchId", searchId)
        (ActivityNav.getInstance())!!.callActivityIntent(
            this@HomeActivity, intent
        )
    }

    /**
     * Connection errors are ignored for every request code.
     */
    override fun onConnectionError(requestCode: RequestCode) {
    }

    /**
     * Builds the horizontal recent list. A tap always targets drop-off (focusType 2): an entry
     * without coordinates is geocoded from its text first, otherwise its stored coordinates are
     * applied, and the panel expands. The vertical list then shows a copy of recentList.
     */
    private fun setRecentAddressAdapter() {
        Log.e("recent", "call")
        recyclerResentAddress.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerResentAddress.adapter = RecentAddressAdapter(
            this, recentList,
            object : OnItemClickListener {
                override fun onItemClick(position: Int) {
                    focusType = 2
                    // A latitude of exactly 0.0 marks an entry without coordinates.
                    if (recentList.get(position).drop_latitude == 0.0) {
                        getLatLngFromSearch(recentList.get(position).drop_location, true)
                    } else {
                        setSelectItemLocation(recentList.get(position))
                    }
                    expand()
                }
            })
        if (recentList.size == 0)
            recyclerResentAddress.visibility = View.GONE
        else
            recyclerResentAddress.visibility = View.VISIBLE
        // addressList is a separate list, so the watchers' addressList.clear() leaves recentList
        // intact.
        addressList.clear()
        addressList.addAll(recentList)
        setSearchAddressAdapter(addressList)
    }

    /**
     * Matches card_type against the localized Visa and Master strings, and any other type gets the
     * generic card icon. Icons are set only on Lollipop and above; the text fields are always
     * filled.
     */
    private fun setCardDetails(mCard: Cards) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mCard.card_type == resources.getString(R.string.str_visa)) {
                ivCardType.setImageDrawable(getDrawable(R.drawable.ic_visa_card_small))
            } else if (mCard.card_type == resources.getString(R.string.str_master)) {
                ivCardType.setImageDrawable(getDrawable(R.drawable.ic_master_card))
            } else {
                ivCardType.setImageDrawable(getDrawable(R.drawable.ic_credit_card))
            }
        }
        tvHolderName.text = mCard.card_holder
        tvCardNumber.text = mCard.card_number
        tvExpiryDate.text = resources.getString(R.string.str_expires_on) + " " + mCard.expiry_date
    }

    /**
     * Makes a new adapter on every call. The click closure indexes the list passed in, not the
     * addressList field, so positions stay tied to the rows that were shown.
     */
    private fun setSearchAddressAdapter(list: ArrayList<RecentAddress>) {
        recyclerSearch.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        addressAdapter =
            AddressAdapter(
                this, list,
                object : OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        Log.e("pos", "" + position)
                        // Place predictions carry 0.0 coordinates, so they are geocoded; recent
                        // entries with stored coordinates are applied straight away.
                        if (list.get(position).drop_latitude == 0.0) {
                            getLatLngFromSearch(list.get(position).drop_location, true)
                        } else {
                            setSelectItemLocation(list.get(position))
                        }
                    }

                })
        recyclerSearch.adapter = addressAdapter
    }

    // A tap on the right drawable either clears the field or swaps pickup and drop-off
    private val onTouchPickUp: View.OnTouchListener = object : View.OnTouchListener {
        override fun onTouch(view: View?, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                // Treats an ACTION_UP whose screen x is at or beyond the field's right edge minus
                // the end drawable's width as a tap on the icon; for example, right 1000 and a 48
                // px icon give rawX ≥ 952.
                if (event.rawX >= (etPickUpLocation.right - etPickUpLocation.compoundDrawables[2].bounds.width())) {
                    // The focused field shows the wrong-mark icon and the other field the replace
                    // icon. Comparing constant states tells which one is showing, so a tap either
                    // clears the field or swaps the two ends.
                    if (etPickUpLocation.compoundDrawables[2].constantState ==
                        resources.getDrawable(R.drawable.ic_wrong_mark).constantState
                    ) {
                        etPickUpLocation.setText("")
                        pickLat = 0.0
                        pickLong = 0.0
                        pickTitle = ""
                        enableDisableFindRide()
                    } else {
                        // All four values of each end are copied to locals before either side is
                        // written, because each write overwrites the source of the other.
                        // manualType is reset before the second setText because the first one's
                        // watcher may have flipped it back to true.
                        manualType = false
                        val dropText = etDropOffLocation.text.toString().trim()
                        val droplat = dropLat
                        val droplong = dropLong
                        val droptitle = dropTitle
                        val pickUpText = etPickUpLocation.text.toString().trim()
                        val pickUplat = pickLat
                        val pickupLong = pickLong
                        val pickupTitle = pickTitle
                        etDropOffLocation.setText(pickUpText)
                        dropLat = pickUplat
                        dropLong = pickupLong
                        dropTitle = pickupTitle
                        manualType = false
                        etPickUpLocation.setText(dropText)
                        pickTitle = droptitle
                        pickLat = droplat
                        pickLong = droplong
                    }
                    // Consuming the ACTION_UP keeps the field from also handling the tap on its
                    // icon.
                    return true
                }
            }
            return false
        }
    }


    /**
     * Mirror of the pickup handler: a clear resets the drop-off end, and a swap exchanges the ends
     * through locals.
     */
    private val onTouchDropOff: View.OnTouchListener = object : View.OnTouchListener {
        override fun onTouch(view: View?, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                if (event.rawX >= (etDropOffLocation.right - etDropOffLocation.compoundDrawables[2].bounds.width())) {
                    if (etDropOffLocation.compoundDrawables[2].constantState ==
                        resources.getDrawable(R.drawable.ic_wrong_mark).constantState
                    ) {
                        etDropOffLocation.setText("")
                        dropLat = 0.0
                        dropLong = 0.0
                        dropTitle = ""
                        enableDisableFindRide()
                    } else {
                        manualType = false
                        val pickUpText = etPickUpLocation.text.toString().trim()
                        val pickUplat = pickLat
                        val pickupLong = pickLong
                        val pickupTitle = pickTitle
                        etPickUpLocation.setText(etDropOffLocation.text.toString().trim())
                        pickLat = dropLat
                        pickLong = dropLong
                        pickTitle = dropTitle
                        manualType = false
                        etDropOffLocation.setText(pickUpText)
                        dropLat = pickUplat
                        dropLong = pickupLong
                        dropTitle = pickupTitle
                    }
                    return true
                }
            }
            return false;
        }
    }

    /**
     * Always reads the entry's drop_* fields, whichever end it fills. focusType 1 fills pickup and
     * 2 fills drop-off; any other value is treated as drop-off and focusType becomes 2.
     */
    private fun setSelectItemLocation(address: RecentAddress) {
        when (focusType) {
            1 -> {
                manualType = false
                etPickUpLocation.setText(address.drop_location)
                pickLat = address.drop_latitude
                pickLong = address.drop_longitude
                pickTitle = address.drop_title
                enableDisableFindRide()
            }
            2 -> {
                manualType = false
                etDropOffLocation.setText(address.drop_location)
                etDropOffLocation.requestFocus()
                dropLat = address.drop_latitude
                dropLong = address.drop_longitude
                dropTitle = address.drop_title
                enableDisableFindRide()
            }
            else -> {
                focusType = 2
                manualType = false
                etDropOffLocation.setText(address.drop_location)
                etDropOffLocation.requestFocus()
                dropLat = address.drop_latitude
                dropLong = address.drop_longitude
                dropTitle = address.drop_title
                enableDisableFindRide()
            }
        }
    }

    /**
     * Handles the toolbar and search-panel views; IDs with no branch do nothing.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivMenu -> {
                // The menu opens from the toolbar toggle; this button only closes it.
                slidingRootNav!!.closeMenu()
            }
            R.id.ivGps -> {
                // Zooms to 16 on the last fix and needs both mCurrentLocation and mMap.
                mMap!!.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(mCurrentLocation!!.latitude, mCurrentLocation!!.longitude), 16.0f
                    )
                )
            }
            R.id.llWhereToGo -> {
                expand()
            }
            // The choice dialog appears only when free and available searches are both ≤ 0,
            // isExpiry is not 0 and no card is registered. For example, 0, 0, 1 and
            // isRegisteredCard 1 post the search directly.
            R.id.llCustom -> {
                val user: UserBaseModel = LoginHelper.getInstance()!!.userObject
                if (user.free_searches <= 0 &&
                    user.availble_searches <= 0 &&
                    user.isExpiry != 0
                ) {
                    if (user.isRegisteredCard == 0) {
                        CommonMethods.showSearchFinishDialog(
                            this, cardParent,
                            object : DialogConfirmationListener {
                                override fun onConfirmClick() {
                                    val intent = Intent(this@HomeActivity, BestRidePlanActivity::class.java)
                                    intent.putExtra("isPayment", true)
                                    intent.putExtra("isFindRideFragment", true)
                                    (ActivityNav.getInstance())!!.callActivityIntent(this@HomeActivity, intent)
                                }

                                // Cancel shares the server-provided share message through a system
                                // chooser.
                                override fun onCancleClick() {
                                    val sendIntent = Intent()
                                    sendIntent.action = Intent.ACTION_SEND
                                    sendIntent.type = "text/plain"
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, LoginHelper.getInstance()!!.getShareMessage())
                                    startActivity(Intent.createChooser(sendIntent, "Share Via"))
                                }
                            }
                        )
                    } else
                        addUserSearches()
                } else
                    addUserSearches()
            }
            // The reply comes back in onActivityResult under REQUEST_CHECK_CODE.
            R.id.llCustomConfirmLocation -> {
                val intent = Intent(this@HomeActivity, ConfirmLocationActivity::class.java)
                intent.putExtra("pickUp", etPickUpLocation.text.toString().trim())
                intent.putExtra("dropOff", etDropOffLocation.text.toString().trim())
                startActivityForResult(intent, REQUEST_CHECK_CODE)
            }
            R.id.tvChange -> {
                // Sets the static listener before opening PaymentActivity, so choosing a default
                // card there refills the card view here.
                PaymentActivity.listener = (object : SetDefaultCardListener {
                    override fun setDefaultCard(mCard: Cards) {
                        tvPayment.visibility = View.GONE
                        constraintPayment.visibility = View.GONE
                        setCardDetails(mCard)
                    }
                })
                ActivityNav.getInstance()!!
                    .callActivity(this@HomeActivity, PaymentActivity::class.java)
            }
            // Starts an asynchronous reverse geocode and at once copies the current-location row's
            // text into pickup; the geocode reply later overwrites the text and sets the pickup
            // coordinates.
            R.id.llCustomPickupCurrent -> {
                manualType = false
                getAddressFromLatlng()
                etPickUpLocation.setText(
                    customCurrentLocation.tvDetail.text.toString()
                )
            }
            R.id.llCustomHome -> {
                // An empty detail line means this slot has no saved address. AddAddressActivity
                // opens in add-home mode when the label reads the add-home string, and in add-work
                // mode otherwise; this activity is registered for its update callback.
                if (customHome.tvDetail.text.toString().isEmpty()) {
                    val intent = Intent(this@HomeActivity, AddAddressActivity::class.java)
                    AddAddressActivity.listener = this
                    if (customHome.tv.text.toString().trim() == resources.getString(R.string.str_add_home)
                    ) {
                        intent.putExtra(
                            AddAddressActivity.EXTRA_CONTENT,
                            Content.ADD_HOME
                        )
                    } else
                        intent.putExtra(
                            AddAddressActivity.EXTRA_CONTENT,
                            Content.ADD_WORK
                        )
                    (ActivityNav.getInstance())!!.callActivityIntent(this, intent)
                } else {
                    // Wraps the saved home address as a RecentAddress with coordinates, so
                    // setSelectItemLocation applies it to the field named by focusType.
                    val home = getHomeAddress()
                    if (home != null)
                        setSelectItemLocation(
                            RecentAddress(
                                "Home",
                                home.address,
                                home.latitude,
                                home.longitude,
                                "Search"
                            )
                        )
                    expand()
                }
            }
            R.id.llCustomWork -> {
                if (customWork.tvDetail.text.toString().isEmpty()) {
                    val intent = Intent(this@HomeActivity, AddAddressActivity::class.java)
                    AddAddressActivity.listener = this
                    if (customWork.tv.text.toString().trim() == resources.getString(R.string.str_add_home)
                    ) {
                        intent.putExtra(
                            AddAddressActivity.EXTRA_CONTENT,
                            Content.ADD_HOME
                        )
                    } else
                        intent.putExtra(
                            AddAddressActivity.EXTRA_CONTENT,
                            Content.ADD_WORK
                        )
                    (ActivityNav.getInstance())!!.callActivityIntent(this, intent)
                } else {
                    // Same as the home row, using the saved work address.
                    val work = getWorkAddress()
                    if (work != null)
                        setSelectItemLocation(
                            RecentAddress(
                                "Work",
                                work.address,
                                work.latitude,
                                work.longitude,
                                "Search"
                            )
                        )
                    expand()
                }
            }
            // Collapses the panel, clears the drop-off end and hides the keyboard for whichever
            // view has focus.
            R.id.ivCloseSearch -> {
                collapse()
                etDropOffLocation.setText("")
                dropLat = 0.0
                dropLong = 0.0
                dropTitle = ""
                enableDisableFindRide()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (currentFocus != null) {
                    imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
                }
            }
        }
    }

    /**
     * Back closes the drawer first, then the expanded search panel (also clearing drop-off), and
     * only then leaves the screen.
     */
    override fun onBackPressed() {
        if (slidingRootNav!!.isMenuOpened) {
            slidingRootNav!!.closeMenu()
        } else if (isExpand) {
            collapse()
            etDropOffLocation.setText("")
            dropLat = 0.0
            dropLong = 0.0
            dropTitle = ""
            enableDisableFindRide()
        } else
            super.onBackPressed()
    }

    /**
     * Distinct from REQUEST_CHECK_SETTINGS (100), so onActivityResult can tell the two replies
     * apart.
     */
    private val REQUEST_CHECK_CODE = 111

    /**
     * Shows the search panel and list in place of the "where to go" row and opens the keyboard on
     * drop-off.
     */
    private fun expand() {
        isExpand = true
        llWhereToGo.visibility = View.GONE
        cardFindRide.visibility = View.VISIBLE
        clBottom.visibility = View.VISIBLE
        recyclerSearch.visibility = View.VISIBLE
        rlSetLocation.visibility = View.VISIBLE
        if (etDropOffLocation != null)
            CommonMethods.launchKeyboard(this, etDropOffLocation)
    }

    /**
     * Reverses expand() and hides the keyboard.
     */
    private fun collapse() {
        isExpand = false
        recyclerSearch.visibility = View.GONE
        llWhereToGo.visibility = View.VISIBLE
        cardFindRide.visibility = View.GONE
        clBottom.visibility = View.GONE
        rlSetLocation.visibility = View.GONE
        if (etDropOffLocation != null)
            CommonMethods.hideKeyboard(this, etDropOffLocation)
    }

    /**
     * Each saved key is read only when present, so missing keys leave the field defaults.
     * updateLocationUI runs either way and acts only if a location was restored.
     */
    private fun restoreValuesFromBundle(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {

            // Update the value of mRequestingLocationUpdates from the Bundle.
            if (savedInstanceState.keySet()
                    .contains("is_requesting_updates")
            ) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(
                    "is_requesting_updates"
                )
            }

            // Update the value of mCurrentLocation from the Bundle.
            if (savedInstanceState.keySet().contains("last_known_location")) {
                mCurrentLocation = savedInstanceState.getParcelable("last_known_location")
            }

            // Update the value of mLastUpdateTime from the Bundle.
            if (savedInstanceState.keySet()
                    .contains("last_updated_on")
            ) {
                mLastUpdateTime = savedInstanceState.getString(
                    "last_updated_on"
                )
            }
        }
        updateLocationUI()
    }

    override fun onSaveInstanceState(
        outState: Bundle, outPersistentState: PersistableBundle
    ) {
        // Saves the request flag, the last fix and the update time under the keys that
        // restoreValuesFromBundle reads.
        super.onSaveInstanceState(outState, outPersistentState)
        outState.putBoolean(
            "is_requesting_updates",
            mRequestingLocationUpdates!!
        )
        outState.putParcelable("last_known_location", mCurrentLocation)
        outState.putString("last_updated_on", mLastUpdateTime)
    }

    /**
     * The map loads asynchronously into onMapReady; a fused client is created here and created
     * again in locationInIt.
     */
    private fun setMapInIt() {
        val supportMapFragment = supportFragmentManager.findFragmentById(R.id.map)
            as SupportMapFragment
        supportMapFragment.getMapAsync(this)
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this@HomeActivity)
    }

    /**
     * Turns off the built-in map controls, since ivGps provides its own recentre, and then starts
     * the permission check.
     */
    override fun onMapReady(map: GoogleMap) {
        mMap = map
        mMap!!.uiSettings.isZoomControlsEnabled = false
        mMap!!.uiSettings.isMyLocationButtonEnabled = false
        mMap!!.uiSettings.isMapToolbarEnabled = false
        mMap!!.uiSettings.isCompassEnabled = false
        setUpMap()
    }

    /**
     * Asks for fine and coarse location; the outcome goes to SetUpMapPermissionResultHandler,
     * which gets this activity.
     */
    private fun setUpMap() {
        var permissions = ArrayList<String>()
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        PermissionCheck.check(
            this, permissions, "",
            SetUpMapPermissionResultHandler(this)
        )
    }

    /**
     * Dialog that cannot be cancelled. OK restarts the permission flow when isPermission is true,
     * or re-checks location settings otherwise.
     */
    fun locationAlert(
        isPermission: Boolean
    ) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(resources.getString(R.string.str_location_alert_message))
            .setCancelable(false)
        builder.setPositiveButton("OK"
        ) { dialog, id ->
            if (isPermission) {
                setUpMap()
            } else
                startLocationUpdates()
        }
        val alert = builder.create()
        alert.show()

        // The button exists only after show(), so it is centred by changing its LinearLayout
        // params afterwards.
        val btnPositive: Button = alert.getButton(DialogInterface.BUTTON_POSITIVE)!!
        val positiveButtonLL = btnPositive.layoutParams as LinearLayout.LayoutParams
        positiveButtonLL.gravity = Gravity.CENTER
        btnPositive.layoutParams = positiveButtonLL
    }

    /**
     * Each fix stores mCurrentLocation and calls updateLocationUI, which acts only on the first
     * one. The request uses high accuracy with a 1000 ms interval and a 5000 ms fastest interval;
     * the settings request is built from it before updates start.
     */
    fun locationInIt() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this@HomeActivity)
        mSettingsClient = LocationServices.getSettingsClient(this@HomeActivity)

        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                mCurrentLocation = locationResult.lastLocation
                Log.e("Location", "locationInIt")
                updateLocationUI()
            }
        }

        mRequestingLocationUpdates = false
        mLocationRequest = LocationRequest()
        mLocationRequest!!.interval = 1000L
        mLocationRequest!!.fastestInterval = 5000L
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(mLocationRequest!!)
        mLocationSettingsRequest = builder.build()
        mRequestingLocationUpdates = true
        startLocationUpdates()
    }

    /**
     * Checks device location settings before requesting updates. Both the success and failure
     * paths end in updateLocationUI, so an already known location can still start the screen
     * setup.
     */
    fun startLocationUpdates() {
        val task: Task<LocationSettingsResponse> =
            mSettingsClient!!.checkLocationSettings(mLocationSettingsRequest!!)

        task.addOnSuccessListener(object : OnSuccessListener<LocationSettingsResponse> {
            override fun onSuccess(locationSettingsResponse: LocationSettingsResponse) {
                mFusedLocationClient!!.requestLocationUpdates(
                    mLocationRequest!!,
                    mLocationCallback!!, Looper.myLooper()!!
                )
                updateLocationUI()
            }
        })
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    // The failure is read as an ApiException to get its status code.
                    val statusCode: Int = (e as ApiException).statusCode
                    when (statusCode) {
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                            Log.i(
                                "Location",
                                "Location settings are not satisfied. Attempting to upgrade location settings "
                            )
                            try {
                                if (!isShowPermission) {
                                    isShowPermission = false
                                    val rae: ResolvableApiException = e as ResolvableApiException
                                    // The system dialog's answer comes back in onActivityResult
                                    // under REQUEST_CHECK_SETTINGS.
                                    rae.startResolutionForResult(
                                        this@HomeActivity,
                                        REQUEST_CHECK_SETTINGS
                                    )
                                }
                            } catch (sie: IntentSender.SendIntentException) {
                                Log.i("Location", "PendingIntent unable to execute request.")
                            }

                        }
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                            val errorMessage =
                                "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings."
                            Log.e("Location", errorMessage)

                        }
                    }
                    updateLocationUI()
                }
            })
    }

    /**
     * Zooms the map to 16 on the fix, adds the marker once, stores the coordinates as floats in
     * shared preferences and then runs the one-time view setup.
     */
    fun setLocationBottomSheetUI() {
        val pos: LatLng =
            LatLng(mCurrentLocation!!.latitude, mCurrentLocation!!.longitude)
        mMap!!.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                pos,
                16.0f
            )
        )
        if (marker == null) {
            marker = mMap!!.addMarker(
                MarkerOptions()
                    .position(pos)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_current_location))
            )
        }

        SharedPreferance.setValue("latitude", mCurrentLocation!!.latitude.toFloat())
        SharedPreferance.setValue("longitude", mCurrentLocation!!.longitude.toFloat())
        initViews()
    }

    /**
     * Guards the one-time setup: once true, new fixes only update mCurrentLocation.
     */
    private var isCalled: Boolean = false
    private fun updateLocationUI() {
        Log.e("Location", "updateLocationUI")
        if (!isCalled && mCurrentLocation != null) {
            isCalled = true
            setLocationBottomSheetUI()
        }
    }

    /**
     * Removes the callback; the completion result is not used.
     */
    private fun stopLocationUpdates() {
        mFusedLocationClient!!.removeLocationUpdates(mLocationCallback!!)
            .addOnCompleteListener(object : OnCompleteListener<Void?> {
                override fun onComplete(task: Task<Void?>) {
                }
            })
    }

    override fun onStop() {
        // onStop and onPause both remove updates when they were requested.
        if (mRequestingLocationUpdates!!) {
            stopLocationUpdates()
        }
        super.onStop()
    }

    override fun onPause() {
        if (mRequestingLocationUpdates!!) {
            stopLocationUpdates()
        }
        super.onPause()
    }

    /**
     * Settings accepted restarts the update request; declined shows locationAlert(false), whose OK
     * tries again.
     */
    override fun onActivityResult(
        requestCode: Int, resultCode: Int, data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                startLocationUpdates()
            } else {
                locationAlert(false)
            }
        } else if (requestCode == REQUEST_CHECK_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Set before the lookup, because getLatLngFromSearch copies focusType at call
                // time.
                focusType = 1
                getLatLngFromSearch(
                    data!!.extras!!.getString(
                        "pickUp"
                    )!!, true
                )

                // `parseGeocodeResponse` applies a result to the field `focusType` named when its
                // lookup was sent. The pickup lookup runs with `focusType` 1, and the drop-off
                // lookup with 2, 500 ms later.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        focusType = 2
                        getLatLngFromSearch(
                            data!!.extras!!.getString(
                                "dropOff"
                            )!!, true
                        )
                        // manualType is reset before each setText so that the watchers keep the
                        // coordinates set by the lookups.
                        manualType = false
                        etPickUpLocation.setText(
                            data!!.extras!!.getString(
                                "pickUp"
                            )
                        )
                        manualType = false
                        etDropOffLocation.setText(
                            data!!.extras!!.getString(
                                "dropOff"
                            )
                        )
                        etDropOffLocation.requestFocus()
                    }
                }, 500)
            }

        }
    }

    /**
     * Runs once, after the first fix: collapses the panel, reverse-geocodes the pickup and
     * attaches the field listeners, so text changes before this never start searches. It then
     * refreshes the home/work rows and fetches the profile.
     */
    private fun initViews() {
        collapse()
        getAddressFromLatlng()
        ivPickUp.setImageDrawable(resources.getDrawable(R.drawable.ic_pickup_inactive))
        ivDropOff.setImageDrawable(resources.getDrawable(R.drawable.ic_location))
        etPickUpLocation.setOnFocusChangeListener(focusChangePickUp)
        etPickUpLocation.setOnTouchListener(onTouchPickUp)
        etPickUpLocation.addTextChangedListener(textChangePickUp)
        etDropOffLocation.setOnFocusChangeListener(focusChangeDropOff)
        etDropOffLocation.setOnTouchListener(onTouchDropOff)
        etDropOffLocation.addTextChangedListener(textChangeDropOff)
        // Focusing drop-off fires focusChangeDropOff, which sets focusType 2 and loads the recent
        // lists.
        etDropOffLocation.requestFocus()
        setAddresses()
        getUserProfile()
    }

    private val textChangePickUp: TextWatcher = object : TextWatcher {
        // Every change re-evaluates the find-ride shadow.
        override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            enableDisableFindRide()
        }

        override fun afterTextChanged(s: Editable) {
            // Cleared text shows the full recent list. hideHomeWork("") shows both rows, because
            // every string contains the empty string.
            if (s.length == 0) {
                setSearchAddressAdapter(recentList)
                hideHomeWork(s.toString())
            } else {
                // Acts only when pickup has focus, so text set on pickup while drop-off is focused
                // starts no search.
                if (focusType == 1) {
                    if (manualType) {
                        pickLat = 0.0
                        pickLong = 0.0
                        pickTitle = ""
                        input = s.toString()
                        getGoogleSearchPlaces()
                    } else {
                        // Short programmatic text (under 3 chars) is still treated as typing.
                        // Longer programmatic text keeps its coordinates, filters recent addresses
                        // and re-arms manualType.
                        if (s.length < 3) {
                            pickLat = 0.0
                            pickLong = 0.0
                            pickTitle = ""
                            input = s.toString()
                            getGoogleSearchPlaces()
                        } else {
                            manualType = true
                            addressList.clear()
                            setSearchAddressAdapter(addressList)
                            setRecentSearchListAdapter(s.toString())
                            hideHomeWork(s.toString())
                        }
                    }
                }
            }
        }

        override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
        }

    }

    /**
     * Created during construction on the main thread, so the scheduled search runs on the main
     * looper.
     */
    var searchHandler: Handler = Handler()

    /**
     * Mirror of the pickup watcher, active only while focusType is 2.
     */
    private val textChangeDropOff: TextWatcher = object : TextWatcher {
        override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            enableDisableFindRide()
        }

        override fun afterTextChanged(s: Editable) {
            if (s.length == 0) {
                setSearchAddressAdapter(recentList)
                hideHomeWork(s.toString())
            } else {
                if (focusType == 2) {
                    if (manualType) {
                        dropLat = 0.0
                        dropLong = 0.0
                        dropTitle = ""
                        input = s.toString()
                        getGoogleSearchPlaces()
                    } else {
                        if (s.length < 3) {
                            dropLat = 0.0
                            dropLong = 0.0
                            dropTitle = ""
                            input = s.toString()
                            getGoogleSearchPlaces()
                        } else {
                            manualType = true
                            addressList.clear()
                            setSearchAddressAdapter(addressList)
                            setRecentSearchListAdapter(s.toString())
                            hideHomeWork(s.toString())
                        }
                    }
                }
            }
        }

        override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
        }

    }

    /**
     * Schedules at most one pending search. For example, keystrokes at 0, 200 and 400 ms schedule
     * a single run at 1000 ms.
     */
    private fun getGoogleSearchPlaces() {
        if (runnable == null) {
            runnable = GoogleSearchPlacesRunnable(this)
            searchHandler.postDelayed(runnable!!, delay)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes a still-pending search so it does not run after destroy.
        runnable?.let { searchHandler.removeCallbacks(it) }
    }

    /**
     * Case-insensitive substring match using English rules on the trimmed input. For example,
     * detail "12 Park Road" with input "park" stays visible, while "lake" hides it.
     */
    fun hideHomeWork(input: String) {
        if (customHome.tvDetail.text.toString().toLowerCase(Locale("en"))
                .contains(input.toLowerCase(Locale("en")).trim())
        ) {
            customHome.visibility = View.VISIBLE
        } else
            customHome.visibility = View.GONE
        if (customWork.tvDetail.text.toString().toLowerCase(Locale("en"))
                .contains(input.toLowerCase(Locale("en")).trim())
        ) {
            customWork.visibility = View.VISIBLE
        } else
            customWork.visibility = View.GONE
    }

    /**
     * An empty predictions array leaves the list unchanged. Otherwise addressList becomes the
     * recent entries matching the input followed by the predictions, each with 0.0 coordinates,
     * which makes a tap geocode it first.
     */
    fun parseSearchResponse(response: JSONObject, input: String) {
        val gson: Gson = GsonBuilder().create()
        val list =
            gson.fromJson(
                response.getJSONArray("predictions").toString(),
                Array<GoogleSearch>::class.java
            ).toList()
        val listTemp: ArrayList<GoogleSearch> = ArrayList()
        listTemp.addAll(list)
        if (listTemp.size > 0) {
            addressList = ArrayList()
            val size = recentList.size
            for (i in 0 until size) {
                if (recentList.get(i).drop_location.toLowerCase(Locale("en")).trim()
                        .contains(input.toLowerCase(Locale("en")).trim())
                ) {
                    addressList.add(recentList.get(i))
                }
            }
            if (!listTemp.isEmpty()) {
                val sizeSearch = listTemp.size
                for (i in 0 until sizeSearch) {
                    addressList.add(
                        RecentAddress(
                            listTemp.get(i).structured_formatting.main_text, listTemp.get(
                                i
                            ).description, 0.0, 0.0, resources.getString(R.string.str_search)
                        )
                    )
                }
            }
            setSearchAddressAdapter(addressList)
        }
    }

    /**
     * Rebuilds addressList from recent entries whose drop_location contains the trimmed input,
     * ignoring case.
     */
    private fun setRecentSearchListAdapter(input: String) {
        addressList = ArrayList()
        val size = recentList.size
        for (i in 0 until size) {
            if (recentList.get(i).drop_location.toLowerCase(Locale("en")).trim()
                    .contains(input.toLowerCase(Locale("en")).trim())
            ) {
                addressList.add(recentList.get(i))
            }
        }
        setSearchAddressAdapter(addressList)
    }

    /**
     * Marks pickup as the target and sets the end icons that onTouchPickUp and onTouchDropOff
     * read: wrong mark on pickup, replace icon on drop-off. It also shows the current-location row
     * and reloads the recent lists.
     */
    private val focusChangePickUp = object : View.OnFocusChangeListener {
        override fun onFocusChange(view: View?, hasFocus: Boolean) {
            if (hasFocus) {
                focusType = 1
                ivPickUp.setImageDrawable(resources.getDrawable(R.drawable.ic_pickup_active))
                ivDropOff.setImageDrawable(resources.getDrawable(R.drawable.ic_location_inactive))
                customCurrentLocation.visibility = View.VISIBLE
                etPickUpLocation.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_wrong_mark, 0
                )
                etPickUpLocation.setTextColor(resources.getColor(R.color.colorText))
                etDropOffLocation.setTextColor(resources.getColor(R.color.colorHint))
                etDropOffLocation.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_address_replace, 0
                )
                setRecentAddressAdapter()
                customHome.visibility = View.VISIBLE
                customWork.visibility = View.VISIBLE
            }
        }

    }

    /**
     * Mirror for drop-off; the current-location row is hidden because it only fills pickup.
     */
    private val focusChangeDropOff = object : View.OnFocusChangeListener {
        override fun onFocusChange(view: View?, hasFocus: Boolean) {
            if (hasFocus) {
                focusType = 2
                ivPickUp.setImageDrawable(resources.getDrawable(R.drawable.ic_pickup_inactive))
                ivDropOff.setImageDrawable(resources.getDrawable(R.drawable.ic_location))
                customCurrentLocation.visibility = View.GONE
                etPickUpLocation.setTextColor(resources.getColor(R.color.colorHint))
                etDropOffLocation.setTextColor(resources.getColor(R.color.colorText))
                etPickUpLocation.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_address_replace, 0
                )
                etDropOffLocation.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_wrong_mark, 0
                )
                setRecentAddressAdapter()
                customHome.visibility = View.VISIBLE
                customWork.visibility = View.VISIBLE
            }
        }

    }

    /**
     * Reverse-geocodes mCurrentLocation through the Geocoding API with the app's shared queue. A
     * non-empty reply fills pickup with the first formatted_address and its first component's
     * long_name, while the coordinates come from the fix itself. Empty results and errors leave
     * pickup unchanged.
     */
    private fun getAddressFromLatlng() {
        // The app's shared Volley queue.
        val queue: RequestQueue = ApplicationLoader.appInstance.getRequestQueue()!!
        val params: JSONObject = JSONObject()
        val url =
            "${getString(R.string.google_api_url)}/maps/api/geocode/json?key=YOUR_GOOGLE_MAPS_API_KEY&latlng=" +
                    "${mCurrentLocation!!.latitude},${mCurrentLocation!!.longitude}"
        Log.e(
            "GEOCODE_LATLNG",
            "${mCurrentLocation!!.latitude},${mCurrentLocation!!.longitude}"
        )
        val getRequest = JsonObjectRequest(
            Request.Method.GET,
            url,
            params,
            object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    if (response.getJSONArray("results").length() > 0) {
                        Log.e(
                            "addressNew",
                            "${response.toString()}"
                        )
                        val address = response.getJSONArray("results").getJSONObject(0)
                            .getString("formatted_address")
                        manualType = false
                        etPickUpLocation.setText(address)
                        pickTitle = response.getJSONArray("results")
                            .getJSONObject(0).getJSONArray("address_components")
                            .getJSONObject(0).getString("long_name")
                        pickLat = mCurrentLocation!!.latitude
                        pickLong = mCurrentLocation!!.longitude
                        enableDisableFindRide()
                        customCurrentLocation.tvDetail.setText(address)
                        getLatLngFromSearch(
                            etPickUpLocation.text.toString().trim(), false
                        )
                    }
                }
            },
            addressFromLatlngErrorListener
        )
        queue.add(getRequest)
    }

    private val addressFromLatlngErrorListener = Response.ErrorListener {}

    private fun getLatLngFromSearch(address: String, isFinal: Boolean) {
        val queue: RequestQueue = ApplicationLoader.appInstance.getRequestQueue()!!
        // Captured now, so a focus change before the reply arrives does not redirect the result to
        // the other field.
        val type = focusType
        val params: JSONObject = JSONObject()
        val url =
            "${getString(R.string.google_api_url)}/maps/api/geocode/json?key=YOUR_GOOGLE_MAPS_API_KEY&address=" +
                    Uri.encode(address)
        // The address was already passed through Uri.encode.
        val newUrl = url.replace(" ", "%20");
        Log.e(
            "isFocusPickUp", " :" +
                    "${focusType}"
        )

        val getRequest = JsonObjectRequest(
            Request.Method.GET,
            newUrl,
            params,
            object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    parseGeocodeResponse(response, address, isFinal, type)
                }
            },
            latLngFromSearchErrorListener
        )
        queue.add(getRequest)
    }

    private val latLngFromSearchErrorListener = Response.ErrorListener { }

    /**
     * Uses only the first result. Type 1 sets pickup text and coordinates; 2 sets drop-off and
     * focuses it; any other type sets pickup coordinates and title but not its text. Nothing
     * changes when isFinal is false or there are no results.
     */
    private fun parseGeocodeResponse(
        response: JSONObject,
        address: String,
        isFinal: Boolean,
        type: Int
    ) {
        val gson: Gson = GsonBuilder().create()
        val list = gson.fromJson(
            response.getJSONArray("results").toString(),
            Array<Geocode>::class.java
        ).toList()
        val listTemp: ArrayList<Geocode> = ArrayList()
        listTemp.addAll(list)
        if (isFinal && !listTemp.isEmpty()) {
            when (type) {
                1 -> {
                    manualType = false
                    etPickUpLocation.setText(address)
                    pickLat = listTemp.get(0).geometry.location.lat
                    pickLong = listTemp.get(0).geometry.location.lng
                    // The title is the short_name of the first address component.
                    pickTitle = listTemp.get(0).address_components.get(0).short_name
                    enableDisableFindRide()
                }
                2 -> {
                    manualType = false
                    etDropOffLocation.setText(address)
                    etDropOffLocation.requestFocus()
                    dropLat = listTemp.get(0).geometry.location.lat
                    dropLong = listTemp.get(0).geometry.location.lng
                    dropTitle = listTemp.get(0).address_components.get(0).short_name
                    enableDisableFindRide()
                }
                else -> {
                    pickLat = listTemp.get(0).geometry.location.lat
                    pickLong = listTemp.get(0).geometry.location.lng
                    pickTitle = listTemp.get(0).address_components.get(0).short_name
                    enableDisableFindRide()
                }
            }
        }
    }

    // Fades between the "where to go" block and the find-ride card while the sheet slides
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        // `slideOffset` runs from 0 to 1. The first half fades "where to go" out and the
        // second half fades the find-ride card in. At exactly 0.5 both alphas are 0. For example,
        // at 0.25: alpha1 = 0.5 and margin = 80 × 0.5 + 30 = 70 px. At 0.75: alpha2 = 0.5.
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            var alpha1 = 0f
            var alpha2 = 0f
            if (slideOffset <= 0.5) {
                alpha1 = 1 - (slideOffset * 2)
            } else {
                alpha2 = (slideOffset - 0.5f) * 2
            }
            if (alpha1 > 0f) {
                llWhereToGo.visibility = View.VISIBLE
                cardFindRide.visibility = View.GONE
                val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                val margin: Int = (80 * (1 - alpha1)).toInt() + 30
                params.setMargins(30, margin, 30, margin)
                tvDestination.layoutParams = params
            }
            if (alpha2 > 0f) {
                llWhereToGo.visibility = View.GONE
                cardFindRide.visibility = View.VISIBLE
                // Past the halfway point the sheet forces drop-off as the target and sets its
                // active icon.
                focusType = 2
                ivPickUp.setImageDrawable(resources.getDrawable(R.drawable.ic_pickup_inactive))
                ivDropOff.setImageDrawable(resources.getDrawable(R.drawable.ic_location))
            }
            llWhereToGo.alpha = alpha1
            cardFindRide.alpha = alpha2
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {}
    }

    private fun initBottomSheet() {
    }

    /**
     * The shadow stays visible while either latitude is 0.0. For example, pickLat 12.9 with
     * dropLat 0.0 keeps it visible.
     */
    private fun enableDisableFindRide() {
        if (pickLat == 0.0) {
            viewShadow.visibility = View.VISIBLE
        } else if (dropLat == 0.0) {
            viewShadow.visibility = View.VISIBLE
        } else {
            viewShadow.visibility = View.GONE
        }
    }

    /**
     * Called back by AddAddressActivity after an address is saved.
     */
    override fun onUpdateAddress() {
        setAddresses()
    }

    /**
     * No addresses reset both rows to their add prompts. Exactly one uses setHomeAddress, which
     * reads index 0; two or more use setWorkAddress, which also reads index 1.
     */
    private fun setAddresses() {
        if (!LoginHelper.getInstance()!!.addresses.isEmpty()) {
            if (LoginHelper.getInstance()!!.addresses.size == 1) {
                setHomeAddress()
            } else
                setWorkAddress()
        } else {
            customHome.img.setImageDrawable(resources.getDrawable(R.drawable.ic_home))
            customWork.img.setImageDrawable(resources.getDrawable(R.drawable.ic_work))
            customHome.tv.text = resources.getString(R.string.str_add_home)
            customWork.tv.text = resources.getString(R.string.str_add_work)
            customHome.setDetails(false)
            customWork.tvDetail.text = ""
            customHome.tvDetail.text = ""
            customWork.setDetails(false)
        }
    }

    /**
     * Looks only at the first address: type "Home" fills the home row and resets the work row; any
     * other type goes to the work row and resets the home row. For example, a single "Work"
     * address leaves home as the add prompt.
     */
    private fun setHomeAddress() {
        Log.e("home", LoginHelper.getInstance()!!.addresses.get(0).type)
        if (LoginHelper.getInstance()!!.addresses.get(0).type == "Home") {
            customHome.tv.text = LoginHelper.getInstance()!!.addresses.get(0).type
            customHome.setDetails(true)
            customHome.tvDetail.text = LoginHelper.getInstance()!!.addresses.get(0).address
            customHome.img.setImageDrawable(resources.getDrawable(R.drawable.ic_home))
            customWork.tv.text = resources.getString(R.string.str_add_work)
            customWork.setDetails(false)
            customWork.tvDetail.text = ""
        } else {
            customHome.tv.text = resources.getString(R.string.str_add_home)
            customHome.setDetails(false)
            customHome.tvDetail.text = ""
            customWork.tv.text = LoginHelper.getInstance()!!.addresses.get(0).type
            customWork.setDetails(true)
            customWork.tvDetail.text = LoginHelper.getInstance()!!.addresses.get(0).address
            customWork.img.setImageDrawable(resources.getDrawable(R.drawable.ic_work))
        }
    }

    /**
     * Returns the first or second entry typed "Home", or null. When the first entry isn't "Home"
     * it reads the second, so the list needs two entries in that case.
     */
    private fun getHomeAddress(): UserAddresses? {
        var home: UserAddresses? = null
        if (LoginHelper.getInstance()!!.addresses.get(0).type == "Home") {
            home = LoginHelper.getInstance()!!.addresses.get(0)
        } else {
            if (LoginHelper.getInstance()!!.addresses.get(1).type == "Home") {
                home = LoginHelper.getInstance()!!.addresses.get(1)
            }
        }
        return home
    }


    /**
     * Same lookup as getHomeAddress, for the type "Work".
     */
    private fun getWorkAddress(): UserAddresses? {
        var work: UserAddresses? = null
        if (LoginHelper.getInstance()!!.addresses.get(0).type == "Work") {
            work = LoginHelper.getInstance()!!.addresses.get(0)
        } else {
            if (LoginHelper.getInstance()!!.addresses.get(1).type == "Work") {
                work = LoginHelper.getInstance()!!.addresses.get(1)
            }
        }
        return work
    }


    /**
     * setHomeAddress places index 0 first. If index 1 is "Work" it fills the work row; otherwise
     * index 1 goes in the home row and index 0 in the work row. For example, [Work, Home] ends
     * with Home in the home row and Work in the work row.
     */
    private fun setWorkAddress() {
        setHomeAddress()
        Log.e("work", LoginHelper.getInstance()!!.addresses.get(1).type)
        if (LoginHelper.getInstance()!!.addresses.get(1).type == "Work") {
            customWork.tv.text = LoginHelper.getInstance()!!.addresses.get(1).type
            customWork.setDetails(true)
            customWork.tvDetail.text = LoginHelper.getInstance()!!.addresses.get(1).address
            customWork.img.setImageDrawable(resources.getDrawable(R.drawable.ic_work))
        } else {
            customHome.tv.text = LoginHelper.getInstance()!!.addresses.get(1).type
            customHome.setDetails(true)
            customHome.tvDetail.text = LoginHelper.getInstance()!!.addresses.get(1).address
            customHome.img.setImageDrawable(resources.getDrawable(R.drawable.ic_home))
            customWork.tv.text = LoginHelper.getInstance()!!.addresses.get(0).type
            customWork.setDetails(true)
            customWork.tvDetail.text = LoginHelper.getInstance()!!.addresses.get(0).address
            customWork.img.setImageDrawable(resources.getDrawable(R.drawable.ic_work))
        }
    }
}
