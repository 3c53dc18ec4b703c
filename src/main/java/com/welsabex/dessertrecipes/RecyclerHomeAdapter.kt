/*
 * Binds the home category list to a RecyclerView with two view types: ad cells, whose source is
 * "-", and category cards. Each category card shows its cleaned title and image. On a click it
 * opens GridActivity with a category grid URL built from the content server, the category key and
 * the saved lang and region.
 */
package com.welsabex.dessertrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welsabex.dessertrecipes.AdsUtils.BannerAdsManager
import java.util.ArrayList

/**
 * Home grid of categories; an item of "-" is an ad cell with a banner.
 */
class RecyclerHomeAdapter(val activity: Activity, val context: Context, val list: ArrayList<ItemHomeData>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These are read once, when the adapter is built, so later changes to lang, region or the
     * server need a new adapter.
     */
    val prefs = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    val lang = prefs.getString("lang", "")
    val region = prefs.getString("region", "")
    val contentServer: String = prefs.getString("contentServer", "https://recipes.example/") ?: "https://recipes.example/"

    class ItemHomeHolder(ItemView: View) : RecyclerView.ViewHolder(ItemView) {
        val homeitemcard: CardView = ItemView.findViewById(R.id.homeitemcard)
        val homeitemimage: ImageView = ItemView.findViewById(R.id.homeitemimage)
        val homeitemtextview: TextView = ItemView.findViewById(R.id.homeitemtextview)
    }

    class ItemAdHolder(ItemView: View) : RecyclerView.ViewHolder(ItemView)

    override fun getItemViewType(position: Int): Int {
        /**
         * Only source is checked: 1 is the ad view type and 0 a category card.
         */
        return if (list[position].source == "-") 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == 1) {
            val frame = inflater.inflate(R.layout.item_home_ad, parent, false) as FrameLayout
            // One banner per ad cell; a recycled cell keeps the banner it has.
            BannerAdsManager(activity, frame).loadPortraitBanner(context.getString(R.string.banner_ad_unit_id))
            return ItemAdHolder(frame)
        }
        return ItemHomeHolder(inflater.inflate(R.layout.item_home, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Ad cells need no binding, since their banner was loaded when the holder was created.
        if (holder !is ItemHomeHolder) return
        val title = HtmlContentCleaner().htmlcontentclearer(list[position].lang)
        holder.homeitemtextview.text = title
        Glide.with(activity).load(list[position].source).centerCrop().into(holder.homeitemimage)
        holder.homeitemcard.setOnClickListener {
            // E.g. qsource cakes with lang en and region us gives
            // categorygrid.php?category=cakes&lang=en&region=us after the server and the
            // hbrecipes2 string.
            val url = contentServer + context.getString(R.string.hbrecipes2) + "/commoncodes/categorygrid.php?category=" +
                list[position].qsource + "&lang=" + lang + "&region=" + region
            val intent = Intent(activity, GridActivity::class.java)
            intent.putExtra("url", url)
            // The grid's toolbar shows the same cleaned title as the card.
            intent.putExtra("pageTitle", title)
            context.startActivity(intent)
        }
    }
}
