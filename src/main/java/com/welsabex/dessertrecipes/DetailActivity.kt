/*
 * Shows one recipe fetched from the url extra through ScreenActivity.loadData, filling title,
 * time, directions and image from the first item. Subclasses swap the layout by overriding
 * layoutId, which onCreate reads when it opens the screen, so their layout needs the same view
 * ids.
 */
package com.welsabex.dessertrecipes

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide

/**
 * One recipe from the url extra: its title, image, time and directions; an unknown recipe shows no_result.
 */
open class DetailActivity : ScreenActivity() {

    open val layoutId = R.layout.activity_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no pageTitle extra, the toolbar starts empty and later takes the recipe's title.
        val pageTitle = intent.getStringExtra("pageTitle") ?: ""
        openScreen(layoutId, pageTitle)
        val recipenameTextview = findViewById<TextView>(R.id.recipenameTextview)
        loadData(intent.getStringExtra("url") ?: "") { items ->
            if (items.isEmpty()) {
                recipenameTextview.text = getString(R.string.no_result)
                return@loadData
            }
            val cleaner = HtmlContentCleaner()
            // Only the first item is shown; any further items are ignored.
            val recipe = items[0]
            val title = cleaner.htmlcontentclearer(recipe.getString("lang"))
            recipenameTextview.text = title
            if (pageTitle == "") findViewById<Toolbar>(R.id.toolbar).title = title
            findViewById<TextView>(R.id.durationTextview).text = cleaner.htmlcontentclearer(recipe.getString("duration"))
            findViewById<TextView>(R.id.directionsTextview).text = cleaner.htmlcontentclearer(recipe.getString("directions"))
            Glide.with(this).load(recipe.getString("source")).centerCrop().into(findViewById<ImageView>(R.id.recipeImageview))
        }
    }
}
