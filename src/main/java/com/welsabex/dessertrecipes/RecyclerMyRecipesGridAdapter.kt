/*
 * Shows saved recipes as a grid of cards, each with a cleaned name and a Glide image, and opens a
 * recipe's detail screen on tap, sometimes after a full-screen interstitial ad. The constructor
 * reads the "pref" store once for premium status, theme and content server base, then starts an ad
 * load. Every tap ends in itemclick, which finishes the current activity and starts
 * MyRecipeDetailActivity. An ad is shown only when one is loaded and the last showing, stored
 * under "adintervaltracker", is more than 30 seconds away. After an ad closes or fails to show,
 * mInterstitialAd is cleared and loadAd fetches the next one.
 */
package com.welsabex.dessertrecipes

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.util.ArrayList
import java.util.Calendar
import kotlin.math.abs

class RecyclerMyRecipesGridAdapter(val activity: Activity, val context: Context, val list: ArrayList<ItemMyRecipesGridData>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var prefs: SharedPreferences
     /**
      * 0 means ads are loaded; any other value makes loadAd do nothing, so mInterstitialAd stays
      * null and every tap navigates at once.
      */
     val premiumuser: Int
    /**
     * Set asynchronously by loadAd's callback. It is null before a load finishes, after a failed
     * load and after each shown ad, and the click handler treats null as "navigate without an ad".
     */
    var mInterstitialAd: InterstitialAd? = null
    val themeInteger: Int
    val contentServer: String

    init {
        prefs =activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
        premiumuser=prefs.getInt("premiumuser",0)
        themeInteger = prefs.getInt("theme", R.style.AppTheme)
        // Falls back to the placeholder base when the key is absent or null; itemclick appends a
        // path straight onto this value.
        contentServer = prefs.getString("contentServer", "https://content-server.example/") ?: "https://content-server.example/"
        // Loading starts here so an ad may be ready by the first tap; taps before the load
        // completes navigate without one.
        loadAd()
     }

    class ItemMyRecipesGridHolder(ItemView: View): RecyclerView.ViewHolder(ItemView) {
        val griditemcard: CardView=ItemView.findViewById(R.id.griditemcard)
        val image: ImageView=ItemView.findViewById(R.id.image)
        val recipename: TextView=ItemView.findViewById(R.id.recipename)
     }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_myrecipe_grid, parent, false)
        return ItemMyRecipesGridHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemholder = holder as ItemMyRecipesGridHolder
        val htmlContentCleaner=HtmlContentCleaner()

        val recipename=htmlContentCleaner.htmlcontentclearer(list[position].recipename.toString())

        itemholder.recipename.text =recipename

        Glide.with(activity).load(list[position].imgurl).centerCrop().into(itemholder.image)

        itemholder.griditemcard.setOnClickListener {
            // Blocks repeat taps while the ad flow runs, so one tap cannot show an ad or navigate
            // twice; every branch below makes the card clickable again.
            itemholder.griditemcard.isClickable=false
            if (mInterstitialAd != null) {
                val dialogProgress: Dialog

                val adtracker=prefs.getLong("adintervaltracker",0)
                val calendar=Calendar.getInstance()
                val currenttime=calendar.timeInMillis

                // Show the interstitial at most once every 30 seconds
                if(abs(adtracker-currenttime)>30*1000){
                    // DarkTheme gets the black fullscreen dialog; any other stored theme gets the
                    // light one.
                    dialogProgress = if (themeInteger == R.style.DarkTheme) {
                        Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                    } else {
                        Dialog(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                    }

                    dialogProgress.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialogProgress.setContentView(R.layout.dialog_please_wait)

                    // The time is saved with a synchronous commit before showing. Example: saved
                    // at 100000 ms, a tap at 120000 gives 20000, not above 30000, so it navigates
                    // directly; a tap at 131000 gives 31000 and shows the ad.
                    val editor=prefs.edit()
                    editor.putLong("adintervaltracker",currenttime)
                    editor.commit()

                    mInterstitialAd?.show(activity)
                    mInterstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // Called when fullscreen content failed to show.
                        mInterstitialAd = null

                            // A failed show still navigates and starts loading a replacement ad.
                            itemclick(position)

                            itemholder.griditemcard.isClickable=true

                            loadAd()
                        }

                        // The wait dialog comes up under the ad, so after dismissal it covers the
                        // screen until the next activity appears.
                        override fun onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            dialogProgress.show()
                        }

                        override fun onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        mInterstitialAd = null

                            itemclick(position)

                            itemholder.griditemcard.isClickable=true

                            loadAd()

                        // The wait dialog belongs to this activity, which itemclick has just
                        // finished, so it is closed now and not left to outlive it.
                        dialogProgress.dismiss()

                        }
                    }
                }
                else{
                    // Within the 30-second window the ad is skipped and the loaded ad is kept for
                    // a later tap.
                    itemclick(position)
                    itemholder.griditemcard.isClickable=true
                }
            }
            else{
                // No ad is loaded (premium user, load pending or failed), so navigation is
                // immediate.
                itemclick(position)
                itemholder.griditemcard.isClickable=true
            }
        }

    }

    /**
     * The ad unit comes from a string resource. A failed load leaves the field null and schedules
     * no retry; new loads start only after an ad is dismissed or fails to show.
     */
    fun loadAd(){
        if(premiumuser==0){
            val adRequest =  AdRequest.Builder().build()

            InterstitialAd.load(activity,activity.getString(R.string.full_ad_unit_id), adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }
            })
        }
    }

    /**
     * Builds the detail URL from contentServer, a string resource and the item id, e.g. id 42
     * gives base + resource + "/commoncodes/myrecipedetail2.php?id=42". It finishes this activity
     * before starting the detail screen, so Back from there does not return to this grid. The
     * cleaned name is passed as pageTitle.
     */
    fun itemclick(position: Int){

        val htmlContentCleaner=HtmlContentCleaner()

        val recipename=htmlContentCleaner.htmlcontentclearer(list[position].recipename.toString())

        val url = contentServer + context.getString(R.string.hbrecipes2) + "/commoncodes/myrecipedetail2.php?id=" + list[position].id

        activity.finish()

        val intent = Intent(activity, MyRecipeDetailActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("id", list[position].id)
        intent.putExtra("pageTitle",recipename)
        activity.startActivity(intent)
    }


}
