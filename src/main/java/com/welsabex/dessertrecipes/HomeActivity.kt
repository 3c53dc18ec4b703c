/*
 * Runs the app's home screen. It applies the saved or system theme and shows any cached home
 * response at once. It then refreshes that response and a separate story feed from the content
 * server on background coroutines, and fills three banner cards, a recommendation row, a category
 * grid and four story rings. The shared preferences file "pref" holds the common state:
 * premiumuser turns consent, interstitial ads, placeholder grid rows and the premium prompt on or
 * off, and the billing query rewrites it. Views must be bound in onCreate before showResult or
 * showResult2 run, and the story preview methods draw into whichever preview dialog was built
 * last.
 */
package com.welsabex.dessertrecipes

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.bumptech.glide.Glide
import com.welsabex.dessertrecipes.aiassistant.AssistantActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging

import java.net.MalformedURLException
import java.net.URL
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs
import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers itself as the billing client's purchases listener, but premium state is read through
 * queryPurchases rather than through the update callback.
 */
class HomeActivity:AppCompatActivity(), PurchasesUpdatedListener {

    /**
     * Offline response store keyed by the full request URL; onCreate checks it before the network
     * fetch so cached home data appears without waiting.
     */
    lateinit var db: DatabaseHandler
    /**
     * Read from preferences in onCreate and placed into every content-server query; a missing
     * preference becomes an empty parameter.
     */
    lateinit var lang:String
    lateinit var region:String
    /**
     * Secure Android ID, sent as userid in the home, stories and recommendation queries; it is
     * assigned in onCreate before homeUrl is built and before showResult can run.
     */
    lateinit var android_id:String
    /**
     * Initialized only when premiumuser is 0, so requestConsent must never be called for premium
     * users or this lateinit is read unset.
     */
    private lateinit var consentInformation: ConsentInformation
    lateinit var appBar: AppBarLayout
    lateinit var toolbar: androidx.appcompat.widget.Toolbar
    lateinit var aifab: FloatingActionButton
    lateinit var settingsbtn: ImageView
    lateinit var searchbtn: ImageView
    lateinit var offerbtn: ImageView
    lateinit var bottomNavigationView: BottomNavigationView
    /**
     * Hidden while the progress bar shows when no cached response exists for the home URL.
     */
    private lateinit var containerLinearlayout: LinearLayout
    private lateinit var card0: CardView
    private lateinit var card1: CardView
    private lateinit var card2: CardView
    private lateinit var image0: ImageView
    private lateinit var image1: ImageView
    private lateinit var image2: ImageView
    private lateinit var progressBar: LinearProgressIndicator
    private lateinit var textview0: TextView
    private lateinit var textview1: TextView
    private lateinit var textview2: TextView
    /**
     * Category grid, given a GridLayoutManager and RecyclerHomeAdapter in showResult.
     */
    private lateinit var recyclerhome: RecyclerView
    private lateinit var gridLayoutManager:GridLayoutManager
    /**
     * story1 opens the user profile; story2 to story5 open preview dialogs over the kitchen,
     * video, photo and recipe feeds and get a seen border once the user pages past the last item.
     */
    lateinit var story1: ImageView
    lateinit var story2: ImageView
    lateinit var story3: ImageView
    lateinit var story4: ImageView
    lateinit var story5: ImageView
    /**
     * Heading above the recommendation row; showResult sets it as HTML with a colored subtitle.
     */
    lateinit var recommendheadingTextview:TextView
    lateinit var recommendmoreTextview:TextView
    lateinit var reciperecommendRecyclerview:RecyclerView
    /**
     * These preview views are rebound every time a story dialog is built, so storyviewPreview and
     * its sibling methods always write into the most recently opened dialog.
     */
    lateinit var viewright: View
    lateinit var viewleft: View
    lateinit var autherImageview: ImageView
    lateinit var authernameTextview: TextView
    lateinit var videoImgeview: ImageView
    lateinit var videotitleTextview: TextView
    lateinit var watchvideoButton: Button
    /**
     * Current index into itemHomeVideoFeedList for the video story dialog. As a field it survives
     * closing the dialog, so reopening resumes at the same item; it returns to 0 only when paging
     * runs past either end.
     */
    var videopreviewpointer=0
    /**
     * Same role as videopreviewpointer, indexing itemHomeKitchenStoriesList for the story2 dialog.
     */
    var kitchenstoriespreviewpointer=0
    /**
     * Index into itemHomeUserPhotosStoriesList for the story4 dialog.
     */
    var photostoriespreviewpointer=0
    /**
     * Index into itemHomeUserRecipesStoriesList for the story5 dialog.
     */
    var recipestoriespreviewpointer=0

    lateinit var closebuttonImageview: ImageView

    /**
     * Grid rows filled by jsonProcess, with "-" placeholder rows for non-premium users, and handed
     * to RecyclerHomeAdapter in showResult.
     */
    var itemHomeDataList = ArrayList<ItemHomeData>()
    /**
     * Recommendation items from the personaldata array, shown in the horizontal recommendation
     * row.
     */
    var itemHomePersonalList = ArrayList<ItemHomePersonal>()
    /**
     * Story feeds appended by jsonProcess2; kitchen stories reuse the ItemHomeVideoFeed type
     * because they carry the same fields.
     */
    var itemHomeVideoFeedList = ArrayList<ItemHomeVideoFeed>()
    var itemHomeKitchenStoriesList = ArrayList<ItemHomeVideoFeed>()
    var itemHomeUserPhotosStoriesList = ArrayList<ItemHomePhotoFeed>()
    var itemHomeUserRecipesStoriesList = ArrayList<ItemHomeRecipeFeed>()

    /**
     * Banner data taken from the first entry of the banner array; bannertitle is also the page
     * title card0 passes to GridActivity.
     */
    var bannerimgurl=""
    var bannertitleid=""
    var bannertitle=""
    /**
     * 0 for light, 1 for dark; set in onCreate from the theme choice and used to pick the
     * fullscreen style of every story dialog.
     */
    var themeflag = 0
    /**
     * Overwritten in onCreate from preferences, where the default is 0, and again in jsonProcess.
     * A value of 0 turns on consent, interstitial ads, placeholder grid rows and the premium
     * prompt.
     */
    var premiumuser = 1
    /**
     * Rating prompt state: any nonzero value shows the rating dialog on a non-first launch; never
     * and rate store 0, later adds 1.
     */
    var ratevar = 1
    /**
     * 0 until the first launch writes 1; only that first launch shows the premium prompt without
     * considering ratevar.
     */
    var firstinstall = 0
    /**
     * Stored profile photo address, shown in story1.
     */
    lateinit var photourl:String
    /**
     * Set by loadAd once an interstitial has loaded and null otherwise; the banner card listeners
     * try to show an ad only while this is non-null.
     */
    var mInterstitialAd: InterstitialAd? = null
    /**
     * Realtime Database root, assigned near the end of onCreate before getGkai reads from it.
     */
    lateinit var fDatabase : DatabaseReference

    /**
     * Guards initializeMobileAdsSdk, which requestConsent can reach both from the form callback
     * and directly, so the SDK is initialized once.
     */
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)
    /**
     * Base of every content query; onCreate replaces it with the contentServer preference when one
     * is stored.
     */
    var contentServer = "https://recipes.example/"

    /**
     * Reads preferences, settles the theme, binds views, and starts ads, consent, notifications
     * and billing. It then shows any cached home data, launches the network refresh and routes
     * notification extras. The order matters: setTheme must come before setContentView, views must
     * be bound before showResult, and fDatabase must be assigned before getGkai.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pref = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE)
        // theme_selection 0 follows the system night mode, 1 forces light and 2 forces dark; any
        // other value writes nothing and leaves themeflag at 0.
        val themeSelection = pref.getInt("theme_selection", 0)

        // A user with no stored flag counts as non-premium until queryPurchases writes 1.
        premiumuser = pref.getInt("premiumuser", 0)
        lang = pref.getString("lang", "").toString()
        region = pref.getString("region", "").toString()
        photourl = pref.getString("photourl", "").toString()
        ratevar = pref.getInt("ratevar", 1)
        firstinstall = pref.getInt("firstinstall", 0)
        // notification2 starts at 2, meaning the topic subscriptions are still pending; it becomes
        // 0 only after both subscriptions succeed.
        val notification = pref.getInt("notification2", 2)
        // One editor shared by the theme writes, the topic callbacks and getGkai; each commit
        // writes whatever has been put on it so far.
        val edit = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE).edit()
        // Falls back to the built-in server when the stored value is missing or null.
        contentServer = pref.getString("contentServer","https://recipes.example/")?:"https://recipes.example/"

        // The chosen style id is also stored under theme, which the banner card listeners read to
        // pick the waiting dialog's style.
        when (themeSelection) {
            0 -> {
                // Masks uiMode down to the night bits; an undefined night mode is treated as
                // light.
                val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                when (currentNightMode) {
                    Configuration.UI_MODE_NIGHT_NO -> {
                        edit.putInt("theme", R.style.AppTheme)
                        edit.commit()
                        themeflag = 0
                    }

                    Configuration.UI_MODE_NIGHT_YES -> {
                        edit.putInt("theme", R.style.DarkTheme)
                        edit.commit()
                        themeflag = 1
                    }

                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        edit.putInt("theme", R.style.AppTheme)
                        edit.commit()
                        themeflag = 0
                    }
                }
            }

            1 -> {
                edit.putInt("theme", R.style.AppTheme)
                edit.commit()
                themeflag = 0
            }

            2 -> {
                edit.putInt("theme", R.style.DarkTheme)
                edit.commit()
                themeflag = 1
            }
        }

        // Must run before setContentView so the layout inflates with the chosen theme's
        // attributes.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }

        setContentView(R.layout.activity_home)

        // Consent is only gathered for users who will see ads.
        if(premiumuser == 0) {
            consentInformation = UserMessagingPlatform.getConsentInformation(this)
            requestConsent()
        }

        // Get your parent view
        val parentview = findViewById<View>(android.R.id.content)


        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        settingsbtn = findViewById(R.id.settingsbtn)
        searchbtn = findViewById(R.id.searchbtn)
        offerbtn = findViewById(R.id.offerbtn)
        aifab = findViewById(R.id.aifab)

        // Premium users have nothing to buy, so the offer button is removed from the toolbar.
        if(premiumuser!=0) {
            offerbtn.visibility = View.GONE
        }

        setSupportActionBar(toolbar)

        bottomNavigationView = findViewById(R.id.nav_view)
        // Each tab except home starts another activity. Returning true keeps the tapped item
        // marked as selected, which onResume resets to home when the user comes back.
        bottomNavigationView.setOnItemSelectedListener { item: MenuItem ->
            when (item.getItemId()) {
                // The home tab does nothing because this screen is already showing.
                R.id.home -> {
                }

                R.id.videos -> {
                    val intent = Intent(this, VideosActivity::class.java)
                    startActivity(intent)
                }

                R.id.favorites -> {
                    val intent = Intent(this, FavoritesActivity::class.java)
                    startActivity(intent)
                }

                R.id.shopping_list -> {
                    val intent = Intent(this, ShoppinglistActivity::class.java)
                    startActivity(intent)
                }

                R.id.recipe_finder -> {
                    val intent = Intent(this, RecipeStoreActivity::class.java)
                    startActivity(intent)
                }
            }
            true
        }

        progressBar = findViewById(R.id.progressBar)
        card0 = findViewById(R.id.card0)
        image0 = findViewById(R.id.image0)
        textview0 = findViewById(R.id.textview0)
        card1 = findViewById(R.id.card1)
        image1 = findViewById(R.id.image1)
        textview1 = findViewById(R.id.textview1)
        card2 = findViewById(R.id.card2)
        image2 = findViewById(R.id.image2)
        textview2 = findViewById(R.id.textview2)
        recyclerhome = findViewById(R.id.recyclerhome)
        story1 = findViewById(R.id.story1)
        story2 = findViewById(R.id.story2)
        story3 = findViewById(R.id.story3)
        story4 = findViewById(R.id.story4)
        story5 = findViewById(R.id.story5)
        recommendheadingTextview = findViewById(R.id.recommendheadingTextview)
        recommendmoreTextview = findViewById(R.id.recommendmoreTextview)
        reciperecommendRecyclerview = findViewById(R.id.reciperecommendRecyclerview)
        containerLinearlayout = findViewById(R.id.containerLinearlayout)
        db = DatabaseHandler(this)

        // Starts loading an interstitial early so one may be ready when a banner card is tapped;
        // it does nothing for premium users.
        loadAd()

        var intentExtraContent = ""
        // getStringExtra returns null when the activity was not opened from a notification; the !!
        // then throws and the catch leaves the content empty.
        try {
            intentExtraContent = getIntent().getStringExtra("notificationContent")!!
        }catch (e:Exception){

        }

        // Subscribes to the language topic first and to the category, language and time zone topic
        // only after that succeeds. The flag is cleared only when both succeed, so any failure
        // retries on the next launch.
        if (notification == 2) {
            Firebase.messaging.subscribeToTopic("recipe_"+lang)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Firebase.messaging.subscribeToTopic(getString(R.string.notificationCategory) + "_" + lang + "_" + HtmlContentCleaner().currentTimeZoneString)
                            .addOnCompleteListener { task ->
                                if (task.isSuccessful) {
                                    // Committing here writes through the shared editor, so any
                                    // theme value still pending on it is committed again at the
                                    // same time.
                                    edit.putInt("notification2", 0)
                                    edit.commit()
                                }
                            }
                    }
                }
        }

        aifab.setOnClickListener {
            val intent = Intent(this,AssistantActivity::class.java)
            startActivity(intent)
        }

        // first launch offers premium, later launches ask for a rating first
        if (firstinstall == 0) {
            // The first-launch flag is saved before any dialog opens, so the first-launch premium
            // prompt appears only once.
            val editor2 = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE).edit()
            editor2.putInt("firstinstall", 1)
            editor2.commit()
            if (premiumuser == 0) {
                premiumDialogbox()
            }
        }else if (ratevar != 0) {
            // On later launches the rating prompt takes priority while ratevar is nonzero, so
            // non-premium users see the premium prompt only after choosing never or rate.
            ratingDialogbox()
        }else if (premiumuser == 0) {
            premiumDialogbox()
        }

        // Connecting to the server----------------------------------------------------------------------------------------------------------------
        android_id = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)

        // The full query string is also the offline cache key, so a change to any parameter, such
        // as a new lang, misses the cache and shows the progress bar instead.
        val homeUrl = contentServer+getString(R.string.hbrecipes2)+"/commoncodes/newcategories5.php?userid="+android_id+"&appname="+getString(R.string.appname)+"&lang="+lang+"&region="+region+"&catname="+getString(R.string.catname)+"&appvideos="+getString(R.string.appvideos)
        // A cached response is parsed and shown at once; the network request below still runs and
        // its result goes to homeUpdate.
        if (db.responseCountOfflinestore(homeUrl) > 0) {
            jsonProcess(db.getResponseOfflinestore(homeUrl))
            showResult()
        } else {
            // Without a cache there is nothing to show yet, so the content container stays hidden
            // behind the progress bar.
            progressBar.visibility = View.VISIBLE
            containerLinearlayout.visibility = View.GONE
        }
        // A malformed address leaves url null, and that null is still passed to homeResult.
        var url: URL? = null
        try {
            url = URL(homeUrl)
        } catch (e: MalformedURLException) {
        }
        // The fetch runs on the IO dispatcher inside lifecycleScope, so it is cancelled with the
        // activity. Its deferred result goes to homeUpdate on the main dispatcher together with
        // the URL and the root content view.
        val fetchhomedatumDeferred = lifecycleScope.async(Dispatchers.IO) {
            homeResult(url)
        }
        lifecycleScope.launch(Dispatchers.Main) {
            homeUpdate(fetchhomedatumDeferred, this@HomeActivity, homeUrl, parentview)
        }

        //-------------------------------------------------------------------------------------------------------------------------------------------

        settingsbtn.setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        }

        searchbtn.setOnClickListener {
            val intent = Intent(this, SearchActivity::class.java)
            startActivity(intent)
        }

        offerbtn.setOnClickListener {
            val intent = Intent(this, PurchaseActivity::class.java)
            startActivity(intent)
        }

        // An empty address or the server's default image falls back to the bundled profile icon;
        // any other stored address is loaded and cropped to a circle.
        if (photourl != null) {
            if (photourl == contentServer+"images/default.jpg" || photourl == "") {
                Glide.with(this).load(R.drawable.ic_profile).circleCrop().into(story1)
            } else {
                Glide.with(this).load(photourl).circleCrop().into(story1)
            }
        }

        // Connection setup is asynchronous. queryPurchases runs only when setup reports OK, and a
        // disconnect is ignored, so premium state is refreshed at most once per onCreate.
        try {
            billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build()

            // Start the connection
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResponse: BillingResult) {
                    if (billingResponse.responseCode == BillingClient.BillingResponseCode.OK) {
                        queryPurchases()
                    }
                }

                override fun onBillingServiceDisconnected() {
                }
            })
        }catch(e:Exception){

        }

        try {
            // Logs one event per home screen creation, named after the appname string; analytics
            // failures are swallowed.
            val firebaseanalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString("screen_class", "HomeActivity")
            firebaseanalytics.logEvent(getString(R.string.appname) + "_Home_Activity", bundle)
        }catch (e:Exception){

        }

        try {
            // Content of the form recipe,<id> opens that recipe: for recipe,123 the split yields
            // 123, which becomes the id in the details query. The content premium opens the
            // purchase screen. Recipe content without a comma throws on index 1, and then nothing
            // opens.
            if (intentExtraContent != "") {
                if (intentExtraContent.contains("recipe")) {
                    val ncontentcode = intentExtraContent.split(',').toTypedArray()[1]
                    val queryUrl =
                        "${contentServer}${getString(R.string.hbrecipes2)}/commoncodes/searchdetails4.php?id=${ncontentcode}&lang=${lang}"

                    val intent = Intent(this, DetailActivity::class.java)
                    intent.putExtra("url", queryUrl)
                    intent.putExtra("id", ncontentcode)
                    intent.putExtra("lang", lang)
                    intent.putExtra("pageTitle", "")
                    startActivity(intent)
                } else {
                    if (intentExtraContent == "premium") {
                        val intent = Intent(this, PurchaseActivity::class.java)
                        startActivity(intent)
                    }
                }
            }
        }catch (e:Exception){

        }

        // Must be assigned before getGkai, which reads children of this root.
        fDatabase = Firebase.database.reference

        // gkaip serves premium users and gkai serves others; each is fetched only while its stored
        // value is empty, so a successful save stops further reads.
        val savedGkai = pref.getString("gkaip", "")
        val nonpremiumSavedGkai = pref.getString("gkai", "")

        if (premiumuser != 0 && savedGkai == "") {
            getGkai(edit, 1, true)
        } else if (premiumuser == 0 && nonpremiumSavedGkai == "") {
            // nextInt's upper bound is exclusive, so a non-premium user gets one of key1 to key5.
            val gk = Random.nextInt(1, 6)
            getGkai(edit, gk, false)
        }
    }

    /**
     * Reads one child, key<random>, under gkaip or gkai a single time and hands the snapshot to
     * gkaiListener together with the editor. For premium true and random 1 the path read is
     * gkaip/key1.
     */
    fun getGkai(editor: SharedPreferences.Editor, random: Int, premium: Boolean) {
        val category = if(premium) "gkaip" else "gkai"
        fDatabase.child(category).child("key${random}").addListenerForSingleValueEvent(gkaiListener(premium, editor))
    }

    /**
     * Parses a home response into banner fields, grid rows and personal recommendations. The JSON
     * must be an object with data, banner and personaldata arrays. Any missing key, wrong type or
     * short array throws, and the catch ends parsing there, keeping whatever was already added.
     */
    fun jsonProcess(data:String?){
        try {
            // Only the grid list is reset here, so a cached response followed by a fresh one does
            // not duplicate grid rows.
            itemHomeDataList.clear()
            val json = JSONObject(data)
            val jsonArray: JSONArray = json["data"] as JSONArray
            val jsonArray2: JSONArray = json["banner"] as JSONArray
            val jsonArray3: JSONArray = json["personaldata"] as JSONArray

            // Only the first banner entry is used; an empty banner array throws and nothing after
            // this line is parsed.
            val jsonObject: JSONObject = jsonArray2.get(0) as JSONObject
            bannerimgurl = jsonObject["img"] as String
            // Replaces the last four characters with 1.webp, so image.jpg becomes image1.webp. An
            // address shorter than four characters throws and ends parsing.
            bannerimgurl = bannerimgurl.substring(0, bannerimgurl.length - 4) + "1.webp"
            bannertitleid = jsonObject["idstring"] as String
            bannertitle = jsonObject["title"] as String



            for(i in 0 until jsonArray.length()-1) {
                val jo:JSONObject= jsonArray.get(i) as JSONObject
                val source=jo["source"] as String
                val qsource= jo["qsource"] as String
                val llang=jo["lang"] as String
                itemHomeDataList.add(ItemHomeData(source, qsource, llang))
            }

            // Read again from preferences rather than from the field, so a premium flag that
            // queryPurchases stored after onCreate applies to the grid.
            premiumuser = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE).getInt("premiumuser", 0)
            if (premiumuser == 0) {
                // The range is fixed from the size before any insert, while each insert shifts
                // later rows. With 10 rows, indexes 4 to 9 are visited: a placeholder goes in at 4
                // and another at 8, leaving 12 rows.
                for (i in 4 until itemHomeDataList.size) {
                    if (i % 4 == 0) {
                        // Placeholder rows with "-" in every field; only non-premium users get
                        // them.
                        itemHomeDataList.add(i, ItemHomeData("-", "-", "-"))
                    }
                }
            }

            for(i in 0 until jsonArray3.length()-1) {
                val jo:JSONObject= jsonArray3.get(i) as JSONObject
                val source=jo["source"] as String
                val qsource= jo["qsource"] as String
                val llang=jo["lang"] as String
                val duration=jo["duration"] as String
                itemHomePersonalList.add(ItemHomePersonal(source, qsource, llang,duration))
            }

        }catch(e:Exception){

        }
    }

    /**
     * Binds the three banner cards, the recommendation row, the category grid and story1 to what
     * jsonProcess filled, then starts the story request. Each call creates new adapters and
     * listeners and starts another story fetch.
     */
    fun showResult(){
        // The banner image address is the 1.webp variant derived in jsonProcess.
        Glide.with(this).load(bannerimgurl).centerCrop().into(image0)
        textview0.setText(bannertitle)

        // The second and third cards use fixed images on the image host, named after the appname
        // string with the suffixes 2 and 3.
        Glide.with(this).load("https://cdn.example/topimages/"+getString(R.string.appname)+"2.webp").centerCrop().into(image1)
        textview1.setText(getString(R.string.banner2))

        Glide.with(this).load("https://cdn.example/topimages/"+getString(R.string.appname)+"3.webp").centerCrop().into(image2)
        textview2.setText(getString(R.string.today_special))

        // The card is disabled first so repeated taps cannot start a second ad or navigation. On
        // the paths without an ad it is re-enabled right after card0 opens the grid.
        card0.setOnClickListener(View.OnClickListener {
            card0.isClickable = false
            if (mInterstitialAd != null) {
                val pref =
                    getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE)
                // adintervaltracker holds the time an interstitial was last shown from either
                // card. With a last show at 1,000,000 ms and a tap at 1,020,000 ms the gap is
                // 20,000, not over 30,000, so the grid opens without an ad.
                val lastTime = pref.getLong("adintervaltracker", 0)
                val currentTime = Calendar.getInstance().getTimeInMillis()
                if (abs((lastTime - currentTime).toDouble()) > 30000) {
                    val waitingDialog: Dialog
                    // The fullscreen waiting dialog follows the theme stored in onCreate and is
                    // passed with the activity to showResultCallback1.
                    val theme = pref.getInt("theme", R.style.AppTheme)
                    if (theme == R.style.DarkTheme) {
                        waitingDialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                    } else {
                        waitingDialog = Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                    }
                    waitingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    waitingDialog.setContentView(R.layout.dialog_please_wait)
                    val edit = pref.edit()
                    // The timestamp is saved before the ad shows, so the 30 second window starts
                    // at the tap.
                    edit.putLong("adintervaltracker", currentTime)
                    edit.commit()
                    mInterstitialAd?.show(this)
                    mInterstitialAd?.setFullScreenContentCallback(showResultCallback1(this, waitingDialog))
                } else {
                    card0()
                    card0.isClickable = true
                }
            } else {
                card0()
                card0.isClickable = true
            }
        })

        // Same ad interval logic as card0, shared through the same adintervaltracker key, but it
        // uses showResultCallback2 and card1 to open the new arrivals grid.
        card1.setOnClickListener(View.OnClickListener {
            card1.isClickable = false
            if (mInterstitialAd != null) {
                val pref =
                    getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE)
                val lastTime = pref.getLong("adintervaltracker", 0)
                val currentTime = Calendar.getInstance().getTimeInMillis()
                if (abs((lastTime - currentTime).toDouble()) > 30000) {
                    val waitingDialog: Dialog
                    val theme = pref.getInt("theme", R.style.AppTheme)
                    if (theme == R.style.DarkTheme) {
                        waitingDialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                    } else {
                        waitingDialog = Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                    }
                    waitingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    waitingDialog.setContentView(R.layout.dialog_please_wait)
                    val edit = pref.edit()
                    edit.putLong("adintervaltracker", currentTime)
                    edit.commit()
                    mInterstitialAd?.show(this)
                    mInterstitialAd?.setFullScreenContentCallback(showResultCallback2(this, waitingDialog))
                } else {
                    card1()
                    card1.isClickable = true
                }
            } else {
                card1()
                card1.isClickable = true
            }
        })

        //setup recommends
        try {
            //grab text color
            val typedValue = TypedValue()
            val theme = this.theme
            // Resolves the theme's secondarytext attribute to a color value and places it in a
            // font tag, so the subtitle under the heading takes that color.
            theme.resolveAttribute(R.attr.secondarytext, typedValue, true)
            val color = typedValue.data
            recommendheadingTextview.setText(HtmlCompat.fromHtml(getString(R.string.recommended_title)+"<br><font color='"+color+"'><small>"+getString(R.string.recommended_subtitle)+"</small></font>",  HtmlCompat.FROM_HTML_MODE_LEGACY))
            val layoutManager0 = LinearLayoutManager(this)
            // Recommendations scroll sideways in one row.
            layoutManager0.setOrientation(RecyclerView.HORIZONTAL)
            reciperecommendRecyclerview.setLayoutManager(layoutManager0)
            val adapter0 =
                RecyclerRecipeRecommendAdapter(
                    this,
                    this,
                    itemHomePersonalList
                )
            reciperecommendRecyclerview.setAdapter(adapter0)

            recommendmoreTextview.setOnClickListener(View.OnClickListener {
                // The full recommendation grid is queried with the same user, language and region
                // as the home request.
                val recommendurl =
                    "${contentServer}hbrecipesvideos/recommendgrid3.php?userid=${android_id}&lang=${lang}&region=${region}"

                val intent = Intent(this, GridActivity::class.java)
                intent.putExtra("url", recommendurl)
                intent.putExtra("pageTitle", getString(R.string.recommended_title))
                intent.putExtra("sortable", "no")
                startActivity(intent)
            })
        }catch(e:Exception){

        }

        // The span count comes from an integer resource, which can differ by screen qualifiers.
        gridLayoutManager= GridLayoutManager(this,this.resources.getInteger(R.integer.home_screen_size_finder))
        recyclerhome.setLayoutManager(gridLayoutManager)
        // The adapter receives the activity twice, as context and as a second argument, together
        // with the grid rows filled by jsonProcess.
        val adapter=RecyclerHomeAdapter(this,this,itemHomeDataList)
        recyclerhome.setAdapter(adapter)

        story1.setOnClickListener(View.OnClickListener {
            story1()
        })

        //Load stories from server----------------------------------------------
        try {
            // Stories come from a separate request that starts only after the home views are set
            // up, using the same user, app, language and region parameters.
            loadStoriesFromServer(contentServer+getString(R.string.hbrecipes2)+"/commoncodes/storyviewdata.php?userid=${android_id}&appname=${getString(R.string.appname)}&lang=$lang&region=$region&catname=${getString(R.string.catname)}&appvideos=${getString(R.string.appvideos)}")
        }catch(e:Exception){

        }

    }

    /**
     * Same pattern as the home fetch: storiesResult runs on the IO dispatcher in lifecycleScope
     * and storiesUpdate receives the deferred result on the main dispatcher. A malformed address
     * leaves url null, which is still passed on.
     */
    fun loadStoriesFromServer(urlarg:String){
        var url:URL? = null
        try {
            url = URL(urlarg)
        } catch (e: MalformedURLException) {
        }
        val fetchhomestoriesdatumDeferred = lifecycleScope.async(Dispatchers.IO) {
            storiesResult(url)
        }
        lifecycleScope.launch(Dispatchers.Main) {
            storiesUpdate(fetchhomestoriesdatumDeferred,this@HomeActivity)
        }
    }

    /**
     * Appends four story feeds from the videofeed, kitchenstories, userphotos and userrecipes
     * arrays. Any missing key or wrong type throws, and the catch stops parsing with earlier
     * entries kept.
     */
    fun jsonProcess2(data:String?){
        try {
            val json = JSONObject(data)
            val jsonArray: JSONArray = json["videofeed"] as JSONArray
            val jsonArray2: JSONArray = json["kitchenstories"] as JSONArray
            val jsonArray3: JSONArray = json["userphotos"] as JSONArray
            val jsonArray4: JSONArray = json["userrecipes"] as JSONArray

            // Video and kitchen stories carry the same six fields, so both loops build
            // ItemHomeVideoFeed objects.
            for(i in 0 until jsonArray.length()-1) {
                val jo:JSONObject= jsonArray.get(i) as JSONObject
                val storyurl=jo["storyurl"] as String
                val storyimgurl=jo["storyimgurl"] as String
                val storytitle=jo["storytitle"] as String
                val storydesc=jo["storydesc"] as String
                val auther=jo["auther"] as String
                val autherimg=jo["autherimg"] as String
                itemHomeVideoFeedList.add(ItemHomeVideoFeed(storyurl, storyimgurl, storytitle, storydesc, auther, autherimg))
            }
            for(i in 0 until jsonArray2.length()-1) {
                val jo:JSONObject= jsonArray2.get(i) as JSONObject
                val storyurl=jo["storyurl"] as String
                val storyimgurl=jo["storyimgurl"] as String
                val storytitle=jo["storytitle"] as String
                val storydesc=jo["storydesc"] as String
                val auther=jo["auther"] as String
                val autherimg=jo["autherimg"] as String
                itemHomeKitchenStoriesList.add(ItemHomeVideoFeed(storyurl, storyimgurl, storytitle, storydesc, auther, autherimg))
            }

            for(i in 0 until jsonArray3.length()-1) {
                val jo:JSONObject= jsonArray3.get(i) as JSONObject
                val recipeid=jo["recipeid"] as String
                val imageurl=jo["imageurl"] as String
                val username=jo["username"] as String
                val userphoto=jo["userphoto"] as String
                itemHomeUserPhotosStoriesList.add(ItemHomePhotoFeed(recipeid, imageurl, username, userphoto))
            }
            for(i in 0 until jsonArray4.length()-1) {
                val jo:JSONObject= jsonArray4.get(i) as JSONObject
                val id=jo["id"] as String
                val name=jo["name"] as String
                val username=jo["username"] as String
                // The response field photourl is stored as the item's userphoto.
                val userphoto=jo["photourl"] as String
                val imageurl=jo["imageurl"] as String
                itemHomeUserRecipesStoriesList.add(ItemHomeRecipeFeed(id, name, username, userphoto, imageurl))
            }

        }catch(e:Exception){

        }
    }

    /**
     * Loads the four story ring images, marks rings whose first story matches the stored seen
     * value, and wires the preview dialogs. Everything sits in one try, so an empty feed list
     * throws at its index 0, and the click listeners and visibility settings below are then
     * skipped.
     */
    fun showResult2(){
        try {
            // %20 sequences are removed from the appname string to form the story image file
            // names.
            val storyurldata = getString(R.string.appname).replace(Regex("%20"), "")
            Glide.with(this).load("https://cdn.example/images/stories/"+storyurldata+"1.webp").circleCrop().into(story2)
            Glide.with(this).load("https://cdn.example/images/stories/"+storyurldata+"2.webp").circleCrop().into(story3)
            Glide.with(this).load("https://cdn.example/images/stories/"+storyurldata+"3.webp").circleCrop().into(story4)
            Glide.with(this).load("https://cdn.example/images/stories/"+storyurldata+"4.webp").circleCrop().into(story5)


            // Each feed has its own seen key, storing a storyurl, an imageurl or a recipe id.
            val pref = getSharedPreferences("pref", Context.MODE_PRIVATE)
            val kitchenstoryseen = pref.getString("kitchenstoryseen", "").toString()
            val videofeedseen = pref.getString("videofeedseen", "").toString()
            val userphotosseen = pref.getString("userphotosseen", "").toString()
            val recipestoryseen = pref.getString("recipestoryseen", "").toString()

            // A ring counts as seen while its feed's first item still equals the value stored when
            // the user last paged past the end; a new first item shows the ring as unseen again.
            if (kitchenstoryseen == itemHomeKitchenStoriesList[0].storyurl) {
                story2.setBackgroundResource(R.drawable.circle_border_seen)
            }
            if (videofeedseen == itemHomeVideoFeedList[0].storyurl) {
                story3.setBackgroundResource(R.drawable.circle_border_seen)
            }
            if (userphotosseen == itemHomeUserPhotosStoriesList[0].imageurl) {
                story4.setBackgroundResource(R.drawable.circle_border_seen)
            }
            if (recipestoryseen == itemHomeUserRecipesStoriesList[0].id) {
                story5.setBackgroundResource(R.drawable.circle_border_seen)
            }

        // Each tap builds a new fullscreen dialog styled by themeflag and rebinds the shared
        // preview view fields to it, then shows the item at kitchenstoriespreviewpointer.
        story2.setOnClickListener(View.OnClickListener {
            val previewDialog: Dialog
            if (themeflag == 1)
                previewDialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            else
                previewDialog = Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
            previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            previewDialog.setContentView(R.layout.dialogbox_story_preview)
            autherImageview = previewDialog.findViewById(R.id.autherImageview)
            authernameTextview = previewDialog.findViewById(R.id.authernameTextview)
            videoImgeview = previewDialog.findViewById(R.id.videoImgeview)
            viewleft = previewDialog.findViewById(R.id.viewleft)
            viewright = previewDialog.findViewById(R.id.viewright)
            videotitleTextview = previewDialog.findViewById(R.id.videotitleTextview)
            watchvideoButton = previewDialog.findViewById(R.id.watchvideoButton)
            closebuttonImageview = previewDialog.findViewById(R.id.closebuttonImageview)

            watchvideoButton.text = getString(R.string.watch_video)
            // Paging left before the first item closes the dialog and leaves the pointer at 0.
            viewleft.setOnClickListener {
                kitchenstoriespreviewpointer -= 1
                if (kitchenstoriespreviewpointer < 0) {
                    kitchenstoriespreviewpointer = 0
                    previewDialog.dismiss()
                } else {
                    kitchenstoryviewPreview(kitchenstoriespreviewpointer)
                }
            }
            // Paging past the last item closes the dialog, resets the pointer and records the
            // first item's storyurl as seen. With 3 stories, moving right from index 2 gives 3,
            // which is over 2.
            viewright.setOnClickListener {
                kitchenstoriespreviewpointer += 1
                if (kitchenstoriespreviewpointer > itemHomeKitchenStoriesList.size - 1) {
                    kitchenstoriespreviewpointer = 0
                    previewDialog.dismiss()

                    val edit = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE).edit()
                    edit.putString("kitchenstoryseen", itemHomeKitchenStoriesList[0].storyurl)
                    edit.commit()
                    story2.setBackgroundResource(R.drawable.circle_border_seen)

                } else {
                    kitchenstoryviewPreview(kitchenstoriespreviewpointer)
                }
            }
            // The current item is drawn before the dialog is shown, so it never opens empty.
            kitchenstoryviewPreview(kitchenstoriespreviewpointer)
            closebuttonImageview.setOnClickListener {
                previewDialog.dismiss()
            }

            previewDialog.show()
        })

        // Same dialog as story2, but it pages through itemHomeVideoFeedList with
        // videopreviewpointer and stores videofeedseen.
        story3.setOnClickListener(View.OnClickListener {
            val previewDialog: Dialog
            if (themeflag == 1)
                previewDialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            else
                previewDialog = Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
            previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            previewDialog.setContentView(R.layout.dialogbox_story_preview)
            autherImageview = previewDialog.findViewById(R.id.autherImageview)
            authernameTextview = previewDialog.findViewById(R.id.authernameTextview)
            videoImgeview = previewDialog.findViewById(R.id.videoImgeview)
            viewleft = previewDialog.findViewById(R.id.viewleft)
            viewright = previewDialog.findViewById(R.id.viewright)
            videotitleTextview = previewDialog.findViewById(R.id.videotitleTextview)
            watchvideoButton = previewDialog.findViewById(R.id.watchvideoButton)
            closebuttonImageview = previewDialog.findViewById(R.id.closebuttonImageview)

            watchvideoButton.text = getString(R.string.watch_video)
            viewleft.setOnClickListener {
                videopreviewpointer -=1
                if(videopreviewpointer < 0){
                    videopreviewpointer = 0
                    previewDialog.dismiss()
                }else{
                    storyviewPreview(videopreviewpointer)
                }
            }
            // Past the last video item the dialog closes, the pointer resets, and the first item's
            // storyurl is saved as seen.
            viewright.setOnClickListener {
                videopreviewpointer +=1
                if(videopreviewpointer > itemHomeVideoFeedList.size-1){
                    videopreviewpointer = 0
                    previewDialog.dismiss()

                    val edit = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE).edit()
                    edit.putString("videofeedseen", itemHomeVideoFeedList[0].storyurl)
                    edit.commit()
                    story3.setBackgroundResource(R.drawable.circle_border_seen)
                }else{
                    storyviewPreview(videopreviewpointer)
                }
            }
            // Opens at the saved pointer, so a dialog closed midway resumes at that item.
            storyviewPreview(videopreviewpointer)
            closebuttonImageview.setOnClickListener {
                previewDialog.dismiss()
            }

            previewDialog.show()
        })

        // Photo and recipe dialogs are built by the story4 and story5 methods rather than inline.
        story4.setOnClickListener(View.OnClickListener {
            story4()
        })

        story5.setOnClickListener(View.OnClickListener {
            story5()
        })

        //show the feature story images
        story2.visibility=View.VISIBLE
        // These lines run only when nothing above threw; otherwise the rings' visibility is left
        // unchanged.
        story3.visibility=View.VISIBLE
        story4.visibility=View.VISIBLE
        story5.visibility=View.VISIBLE

        } catch (e: Exception) {

        }
    }

    /**
     * Opens the banner grid for the current language and region, titled with bannertitle, with
     * sorting turned off.
     */
    fun card0(){
        val s = "${contentServer}${getString(R.string.hbrecipes2)}/commoncodes/notification.php?lang=${lang}&region=${region}"
        val intent = Intent(this, GridActivity::class.java)
        intent.putExtra("url", s)
        intent.putExtra("pageTitle", bannertitle)
        intent.putExtra("sortable", "no")
        startActivity(intent)
    }

    /**
     * Opens the new arrivals grid for the catname string, with both sorting and paging turned off
     * through extras.
     */
    fun card1(){
        val s = "${contentServer}${getString(R.string.hbrecipes2)}/commoncodes/newarrivals2.php?lang=${lang}&catname=${getString(R.string.catname)}&region=${region}"
        val intent = Intent(this, GridActivity::class.java)
        intent.putExtra("url", s)
        intent.putExtra("pageTitle", getString(R.string.banner2))
        intent.putExtra("sortable", "no")
        intent.putExtra("paging", "no")
        startActivity(intent)
    }
    /**
     * The first story ring leads to the user's own profile instead of a preview.
     */
    fun story1(){
        val intent = Intent(this, UserProfileActivity::class.java)
        startActivity(intent)
    }
    /**
     * Photo story dialog: the title view is hidden and the button reads view recipe, because photo
     * items have no title and link to a recipe. It uses the same paging and seen rules as the
     * other rings, with seen keyed by imageurl.
     */
    fun story4(){
        val previewDialog: Dialog
        if(themeflag==1)
            previewDialog = Dialog(this,android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        else
            previewDialog = Dialog(this,android.R.style.Theme_Light_NoTitleBar_Fullscreen)
        previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        previewDialog.setContentView(R.layout.dialogbox_story_preview)
        autherImageview = previewDialog.findViewById(R.id.autherImageview)
        authernameTextview = previewDialog.findViewById(R.id.authernameTextview)
        videoImgeview = previewDialog.findViewById(R.id.videoImgeview)
        viewleft = previewDialog.findViewById(R.id.viewleft)
        viewright = previewDialog.findViewById(R.id.viewright)
        videotitleTextview = previewDialog.findViewById(R.id.videotitleTextview)
        watchvideoButton = previewDialog.findViewById(R.id.watchvideoButton)
        closebuttonImageview = previewDialog.findViewById(R.id.closebuttonImageview)

        videotitleTextview.visibility = View.GONE
        watchvideoButton.text = getString(R.string.view_recipe)
        viewleft.setOnClickListener {
            photostoriespreviewpointer -=1
            if(photostoriespreviewpointer < 0){
                photostoriespreviewpointer = 0
                previewDialog.dismiss()
            }else{
                photostoryviewPreview(photostoriespreviewpointer)
            }
        }
        viewright.setOnClickListener {
            photostoriespreviewpointer +=1
            if(photostoriespreviewpointer > itemHomeUserPhotosStoriesList.size-1){
                photostoriespreviewpointer = 0
                previewDialog.dismiss()

                val edit = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE).edit()
                edit.putString("userphotosseen", itemHomeUserPhotosStoriesList[0].imageurl)
                edit.commit()
                story4.setBackgroundResource(R.drawable.circle_border_seen)
            }else{
                photostoryviewPreview(photostoriespreviewpointer)
            }
        }
        photostoryviewPreview(photostoriespreviewpointer)
        closebuttonImageview.setOnClickListener {
            previewDialog.dismiss()
        }

        previewDialog.show()
    }
    /**
     * Recipe story dialog; the title shows the recipe name, and seen state is keyed by the first
     * recipe's id.
     */
    fun story5(){
        val previewDialog: Dialog
        if(themeflag==1)
            previewDialog = Dialog(this,android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        else
            previewDialog = Dialog(this,android.R.style.Theme_Light_NoTitleBar_Fullscreen)
        previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        previewDialog.setContentView(R.layout.dialogbox_story_preview)
        autherImageview = previewDialog.findViewById(R.id.autherImageview)
        authernameTextview = previewDialog.findViewById(R.id.authernameTextview)
        videoImgeview = previewDialog.findViewById(R.id.videoImgeview)
        viewleft = previewDialog.findViewById(R.id.viewleft)
        viewright = previewDialog.findViewById(R.id.viewright)
        videotitleTextview = previewDialog.findViewById(R.id.videotitleTextview)
        watchvideoButton = previewDialog.findViewById(R.id.watchvideoButton)
        closebuttonImageview = previewDialog.findViewById(R.id.closebuttonImageview)

        watchvideoButton.text = getString(R.string.view_recipe)
        viewleft.setOnClickListener {
            recipestoriespreviewpointer -=1
            if(recipestoriespreviewpointer < 0){
                recipestoriespreviewpointer = 0
                previewDialog.dismiss()
            }else{
                recipestoryviewPreview(recipestoriespreviewpointer)
            }
        }
        viewright.setOnClickListener {
            recipestoriespreviewpointer +=1
            if(recipestoriespreviewpointer > itemHomeUserRecipesStoriesList.size-1){
                recipestoriespreviewpointer = 0
                previewDialog.dismiss()

                val edit = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE).edit()
                edit.putString("recipestoryseen", itemHomeUserRecipesStoriesList[0].id)
                edit.commit()
                story5.setBackgroundResource(R.drawable.circle_border_seen)
            }else{
                recipestoryviewPreview(recipestoriespreviewpointer)
            }
        }
        recipestoryviewPreview(recipestoriespreviewpointer)
        closebuttonImageview.setOnClickListener {
            previewDialog.dismiss()
        }

        previewDialog.show()
    }
    /**
     * Fills the dialog views from the video item at i, which the paging handlers keep inside the
     * list. The button listener is replaced on every call, so it always opens the item shown now.
     */
    fun storyviewPreview(i:Int){
        Glide.with(this).load(itemHomeVideoFeedList[i].autherimg).circleCrop().into(autherImageview)
        authernameTextview.text=itemHomeVideoFeedList[i].auther
        Glide.with(this).load(itemHomeVideoFeedList[i].storyimgurl).fitCenter().into(videoImgeview)
        videotitleTextview.text=itemHomeVideoFeedList[i].storytitle

        watchvideoButton.setOnClickListener {
            val intent = Intent(this, VideoPreviewActivity::class.java)
            intent.putExtra("storyurl", itemHomeVideoFeedList[i].storyurl)
            intent.putExtra("storyimgurl", itemHomeVideoFeedList[i].storyimgurl)
            intent.putExtra("auther", itemHomeVideoFeedList[i].auther)
            intent.putExtra("autherimg", itemHomeVideoFeedList[i].autherimg)
            intent.putExtra("storytitle", itemHomeVideoFeedList[i].storytitle)
            startActivity(intent)
        }
    }
    /**
     * Kitchen stories open the same video preview screen with the same five extras as video
     * stories.
     */
    fun kitchenstoryviewPreview(i:Int){
        Glide.with(this).load(itemHomeKitchenStoriesList[i].autherimg).circleCrop().into(autherImageview)
        authernameTextview.text=itemHomeKitchenStoriesList[i].auther
        Glide.with(this).load(itemHomeKitchenStoriesList[i].storyimgurl).fitCenter().into(videoImgeview)
        videotitleTextview.text=itemHomeKitchenStoriesList[i].storytitle

        watchvideoButton.setOnClickListener {
            val intent = Intent(this, VideoPreviewActivity::class.java)
            intent.putExtra("storyurl", itemHomeKitchenStoriesList[i].storyurl)
            intent.putExtra("storyimgurl", itemHomeKitchenStoriesList[i].storyimgurl)
            intent.putExtra("auther", itemHomeKitchenStoriesList[i].auther)
            intent.putExtra("autherimg", itemHomeKitchenStoriesList[i].autherimg)
            intent.putExtra("storytitle", itemHomeKitchenStoriesList[i].storytitle)
            startActivity(intent)
        }
    }
    /**
     * The button opens DetailActivity with the same details query shape the notification route
     * uses, built from recipeid and lang.
     */
    fun photostoryviewPreview(i:Int){
        Glide.with(this).load(itemHomeUserPhotosStoriesList[i].userphoto).circleCrop().into(autherImageview)
        authernameTextview.text=itemHomeUserPhotosStoriesList[i].username
        Glide.with(this).load(itemHomeUserPhotosStoriesList[i].imageurl).fitCenter().into(videoImgeview)

        watchvideoButton.setOnClickListener {
            val queryUrl = contentServer + getString(R.string.hbrecipes2) + "/commoncodes/searchdetails4.php?id="+itemHomeUserPhotosStoriesList[i].recipeid+"&lang=$lang"
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("url", queryUrl)
            intent.putExtra("id", itemHomeUserPhotosStoriesList[i].recipeid)
            intent.putExtra("lang", lang)
            intent.putExtra("pageTitle", "")
            startActivity(intent)
        }
    }
    /**
     * The button opens MyRecipeDetailActivity with the recipe's own detail query, its name as page
     * title and frompage set to home.
     */
    fun recipestoryviewPreview(i:Int){
        Glide.with(this).load(itemHomeUserRecipesStoriesList[i].userphoto).circleCrop().into(autherImageview)
        authernameTextview.text=itemHomeUserRecipesStoriesList[i].username
        Glide.with(this).load(itemHomeUserRecipesStoriesList[i].imageurl).fitCenter().into(videoImgeview)
        videotitleTextview.text=itemHomeUserRecipesStoriesList[i].name

        watchvideoButton.setOnClickListener {
            val queryUrl = contentServer + getString(R.string.hbrecipes2) + "/commoncodes/myrecipedetail2.php?id="+itemHomeUserRecipesStoriesList[i].id
            val intent = Intent(this, MyRecipeDetailActivity::class.java)
            intent.putExtra("url", queryUrl)
            intent.putExtra("id", itemHomeUserRecipesStoriesList[i].id)
            intent.putExtra("pageTitle", itemHomeUserRecipesStoriesList[i].name)
            intent.putExtra("frompage", "home")
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Other tabs start new activities while leaving their item checked, so returning here
        // marks home as selected again.
        bottomNavigationView.menu.findItem(R.id.home).setChecked(true)
    }

    /**
     * Null until onCreate builds it; the !! uses in queryPurchases and handlePurchase rely on that
     * build having succeeded.
     */
    private var billingClient: BillingClient? = null

    override fun onPurchasesUpdated(billingResponse: BillingResult, purchases: List<Purchase>?) {
        // Purchase state is read through queryPurchases()
    }

    /**
     * Acknowledges a purchase that is in the purchased state and not yet acknowledged; pending or
     * already acknowledged purchases are left alone, and the acknowledgement result is ignored.
     */
    fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge purchase
            val listener = AcknowledgePurchaseResponseListener { }

            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                // Runs only after queryPurchases, which is reached only from a successful billing
                // setup, so the client exists here.
                billingClient!!.acknowledgePurchase(acknowledgePurchaseParams, listener)
            }
        }
    }

    /**
     * Decides premium status from the store. Any purchased subscription sets premiumuser to 1;
     * otherwise one-time products are queried, and any purchased one sets 1, else 0. The value
     * goes only to preferences, so the field here changes when onCreate or jsonProcess next reads
     * it.
     */
    fun queryPurchases() {
        // The editor is created once and committed inside whichever callback finishes the
        // decision.
        val edit = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE).edit()
        billingClient!!.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        ) { billingResult, purchaseHistoryList ->
            if (purchaseHistoryList.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                edit.putInt("premiumuser", 1)
                edit.commit()

                // Every returned purchase is passed on; handlePurchase itself skips any not in the
                // purchased state.
                for (purchase in purchaseHistoryList) {
                    handlePurchase(purchase)
                }
            } else {
                // One-time products are checked only when no subscription counts as purchased.
                billingClient!!.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                ) { billingResult, purchaseHistoryList ->
                    if (purchaseHistoryList.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                        edit.putInt("premiumuser", 1)
                        edit.commit()
                        for (purchase in purchaseHistoryList) {
                            handlePurchase(purchase)
                        }
                    } else {
                        // Stored as 0 when neither query finds a purchase, which turns ads and
                        // prompts back on from the next launch.
                        edit.putInt("premiumuser", 0)
                        edit.commit()
                    }
                }
            }
        }
    }

    //Rating
    fun ratingDialogbox() {
        // Rating prompt drawn on a transparent window background; its message is three strings
        // joined around the toolbar name.
        val taskDialog = Dialog(this)
        taskDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = taskDialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        taskDialog.setContentView(R.layout.dialogbox_promote)
        taskDialog.show()
        val messageTextview = taskDialog.findViewById<TextView>(R.id.messageTextview)
        val laterButton = taskDialog.findViewById<TextView>(R.id.laterButton)
        val neverButton = taskDialog.findViewById<TextView>(R.id.neverButton)
        val rateButton = taskDialog.findViewById<TextView>(R.id.rateButton)
        messageTextview.text = getString(R.string.enjoyed_using) + getString(R.string.toolbarname) + getString(R.string.would_you_rate)
        // Later adds 1 and stays nonzero, so the prompt shows again on the next launch; a value of
        // 1 becomes 2.
        laterButton.setOnClickListener {
            ratevar += 1
            val edit = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE).edit()
            edit.putInt("ratevar", ratevar)
            edit.commit()
            taskDialog.dismiss()
        }
        // Never stores 0, which stops the rating prompt on every later launch.
        neverButton.setOnClickListener {
            val edit = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE).edit()
            edit.putInt("ratevar", 0)
            edit.commit()
            taskDialog.dismiss()
        }
        // Stores 0, then tries the store app's market link first; if no activity handles it,
        // MyStartActivity returns false and the web listing is opened instead.
        rateButton.setOnClickListener {
            val edit = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE).edit()
            edit.putInt("ratevar", 0)
            edit.commit()
            val rateIntent = Intent(Intent.ACTION_VIEW)
            rateIntent.setData(Uri.parse("market://details?id=" + getString(R.string.packagename)))
            if (!MyStartActivity(rateIntent)) {
                rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getString(R.string.packagename)))
                MyStartActivity(rateIntent)
            }
            taskDialog.dismiss()
        }
    }


    /**
     * Premium offer dialog on a transparent window background. It logs one analytics event when
     * shown and another for whichever button is tapped; later only closes it, purchase opens
     * PurchaseActivity and closes it.
     */
    fun premiumDialogbox() {
        val taskDialog = Dialog(this)
        taskDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = taskDialog.getWindow()
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        taskDialog.setContentView(R.layout.dialogbox_premium)
        taskDialog.show()

        try {
            val firebaseanalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString("screen_class", "premiumDialogbox")
            firebaseanalytics.logEvent(getString(R.string.appname) + "_premiumDialogbox", bundle)
        }catch (e:Exception){

        }

        val dialogb2 = taskDialog.findViewById<Button>(R.id.dialogb2)
        val dialogb3 = taskDialog.findViewById<Button>(R.id.dialogb3)
        dialogb2.setOnClickListener {
            taskDialog.dismiss()

            try {
                val firebaseanalytics = FirebaseAnalytics.getInstance(this)
                val bundle = Bundle()
                bundle.putString("screen_class", "premiumDialogbox_Later")
                firebaseanalytics.logEvent(getString(R.string.appname) + "_premiumDialogbox_Later", bundle)
            }catch (e:Exception){

            }
        }

        dialogb3.setOnClickListener {
            val intent = Intent(this, PurchaseActivity::class.java)
            startActivity(intent)
            taskDialog.dismiss()

            try {
                val firebaseanalytics = FirebaseAnalytics.getInstance(this)
                val bundle = Bundle()
                bundle.putString("screen_class", "premiumDialogbox_Purchase")
                firebaseanalytics.logEvent(getString(R.string.appname) + "_premiumDialogbox_Purchase", bundle)
            }catch (e:Exception){

            }
        }
    }

    /**
     * Starts the intent and reports false only when no activity can handle it, letting the caller
     * try a fallback.
     */
    private fun MyStartActivity(aIntent: Intent): Boolean {
        try {
            startActivity(aIntent)
        } catch (e: ActivityNotFoundException) {
            return false
        }
        return true
    }

    //Add full screen ad
    fun loadAd(){
        // Only non-premium users load an interstitial. A loaded ad is kept in mInterstitialAd, and
        // a failure clears it so the cards navigate without an ad.
        if (premiumuser == 0) {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                this,
                getString(R.string.full_ad_unit_id_2),
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        mInterstitialAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        mInterstitialAd = interstitialAd
                    }
                })
        }
    }

    //Consent Activity for adds
    fun requestConsent() {
        // Set tag for under-age of consent. false means users are not under-age
        // of consent.
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        // Refreshes consent information, then shows the form if the platform requires one; once
        // the form flow ends, ads are initialized if consent now allows them. An error from the
        // update is ignored.
        consentInformation.requestConsentInfoUpdate(
            this,
            params,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    this
                ) { formError: FormError? ->
                    // Consent has been gathered.
                    if (consentInformation.canRequestAds()) {
                        initializeMobileAdsSdk()
                    }
                }
            },
            { requestConsentError: FormError ->
                // Consent gathering failed.
            })

        // Check if you can initialize the Mobile Ads SDK in parallel
        // while checking for new consent information. Consent obtained in
        // the previous session can be used to request ads.
        if (consentInformation.canRequestAds()) {
            // This check can pass before the update finishes, and the form callback can pass it
            // again; the guard in initializeMobileAdsSdk keeps initialization to one run.
            initializeMobileAdsSdk()
        }


    }

    /**
     * getAndSet returns the previous flag, so only the first caller continues. Initialization runs
     * in a new IO scope not tied to the activity lifecycle, using the application context, and any
     * exception is swallowed.
     */
    private fun initializeMobileAdsSdk() {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return
        }
        //in separate thread
        CoroutineScope(Dispatchers.IO).launch {
            try {
                MobileAds.initialize(this@HomeActivity.applicationContext)
            } catch (e: Exception) {
            }
        }
    }
}
