/*
 * Fills the profile screen from stored preferences, showing the name and photo, then fetches the
 * recipes for this device and shows them in a grid. The grid adapter gets itemList before the
 * request is sent. The response callback appends one row per item and then asks the adapter to
 * redraw.
 */
package com.welsabex.dessertrecipes

import android.os.Bundle
import android.provider.Settings
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * The user's photo and name, and the recipes the user wrote.
 */
class UserProfileActivity : ScreenActivity() {

    val itemList = ArrayList<ItemMyRecipesGridData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing name becomes an empty string. The same value serves as the screen title and as
        // the text of the name field.
        val displayname = prefs.getString("displayname", "") ?: ""
        openScreen(R.layout.activity_user_profile, displayname)
        findViewById<TextView>(R.id.nameTextview).text = displayname
        val photourl = prefs.getString("photourl", "") ?: ""
        val profileImageview = findViewById<ImageView>(R.id.profileImageview)
        // An empty or missing photourl falls back to the bundled profile icon. Both paths crop the
        // image to a circle.
        if (photourl == "") {
            Glide.with(this).load(R.drawable.ic_profile).circleCrop().into(profileImageview)
        } else {
            Glide.with(this).load(photourl).circleCrop().into(profileImageview)
        }
        val myrecipeslist = findViewById<RecyclerView>(R.id.myrecipeslist)
        myrecipeslist.layoutManager = GridLayoutManager(this, resources.getInteger(R.integer.grid_screen_size_finder))
        myrecipeslist.adapter = RecyclerMyRecipesGridAdapter(this, this, itemList)
        // The ANDROID_ID of this device goes into the request as the userid parameter.
        val userid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // Each item must carry id, recipename and imgurl strings. Rows are appended after any
        // existing entries, and the adapter is notified once, after the loop.
        loadData(contentServer + getString(R.string.hbrecipes2) + "/commoncodes/myrecipes.php?userid=" + userid) { items ->
            for (jo in items) {
                itemList.add(ItemMyRecipesGridData(jo.getString("id"), jo.getString("recipename"), jo.getString("imgurl")))
            }
            myrecipeslist.adapter?.notifyDataSetChanged()
        }
    }
}
