/*
 * Lists recommended recipes as rows with a cleaned title, a trimmed and cleaned duration and a
 * cropped thumbnail, hiding rows whose pid is on the blocked list. Language, blocked list and
 * server base are read once from the "pref" store when the adapter is built. Later changes are not
 * seen unless blockedListRecipe is reassigned. A tap opens DetailActivity with a URL built from
 * contentServer, a string resource, the pid and lang. The current screen is left on the back
 * stack.
 */
package com.welsabex.dessertrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.util.ArrayList

class RecyclerRecipeRecommendAdapter(val activity: Activity, val context: Context, val list: ArrayList<ItemHomePersonal>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val prefs: SharedPreferences = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    val lang = prefs.getString("lang", "")
    /**
     * Matching wraps the pid in commas, so the list needs commas at both ends. Example: ",12,35,"
     * hides pid 35, and pid 3 is not hidden because ",3," is not a substring.
     */
    var blockedListRecipe = prefs.getString("blockedListRecipe","")
    val contentServer: String = prefs.getString("contentServer", "https://content-server.example/") ?: "https://content-server.example/"

    class ItemRecipeRecommendHolder(ItemView: View): RecyclerView.ViewHolder(ItemView) {
        val reciperecommendLinearlayout: LinearLayout=ItemView.findViewById(R.id.reciperecommendLinearlayout)
        val thumbnailImageview: ImageView =ItemView.findViewById(R.id.thumbnailImageview)
        val recipetitle: TextView =ItemView.findViewById(R.id.recipetitle)
        val recipeduration: TextView =ItemView.findViewById(R.id.recipeduration)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recipe_recommend, parent, false)
        return ItemRecipeRecommendHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemholder = holder as ItemRecipeRecommendHolder

        // Blocked rows are only set to GONE and still count in getItemCount. The else branch is
        // needed because recycled holders may arrive already hidden.
        if(blockedListRecipe!!.contains(","+list[position].pid+",")){
            itemholder.reciperecommendLinearlayout.visibility=View.GONE
        }
        else{
            itemholder.reciperecommendLinearlayout.visibility= View.VISIBLE
        }

        val htmlContentCleaner= HtmlContentCleaner()

        val recipetitle=htmlContentCleaner.htmlcontentclearer(list[position].ptitle.toString())
        val recipeduration=htmlContentCleaner.htmlcontentclearer(list[position].pduration.toString().trim())


        itemholder.recipetitle.text = recipetitle

        itemholder.recipeduration.text=recipeduration

        Glide.with(activity).load(list[position].pimgurl).centerCrop().into(itemholder.thumbnailImageview)

        // The listener reads list[position] at tap time, using the position captured when the row
        // was bound.
        itemholder.reciperecommendLinearlayout.setOnClickListener{
            // lang goes both into the query string and into the "lang" extra.
            val url = contentServer + context.getString(R.string.hbrecipes2) + "/commoncodes/searchdetails4.php?id="+list[position].pid +"&lang=" + lang
            val intent = Intent(activity, DetailActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("id",list[position].pid)
            intent.putExtra("lang",lang)
            // pageTitle is passed empty here, unlike in the grid adapter, which passes the cleaned
            // name.
            intent.putExtra("pageTitle","")
            context.startActivity(intent)
        }

    }


}
