/*
 * Shows the recipes at the url extra in a grid whose column count comes from an integer resource.
 * The adapter is set on the empty itemList first. loadData's callback then appends one item per
 * JSON entry and tells the adapter to redraw.
 */
package com.welsabex.dessertrecipes

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The recipes at the url extra as a grid; a tap opens the recipe.
 */
class GridActivity : ScreenActivity() {

    val itemList = ArrayList<ItemHomePersonal>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openScreen(R.layout.activity_grid, intent.getStringExtra("pageTitle"))
        val gridlist = findViewById<RecyclerView>(R.id.gridlist)
        gridlist.layoutManager = GridLayoutManager(this, resources.getInteger(R.integer.grid_screen_size_finder))
        gridlist.adapter = RecyclerRecipeRecommendAdapter(this, this, itemList)
        loadData(intent.getStringExtra("url") ?: "") { items ->
            for (jo in items) {
                itemList.add(ItemHomePersonal(jo.getString("source"), jo.getString("qsource"), jo.getString("lang"), jo.getString("duration")))
            }
            gridlist.adapter?.notifyDataSetChanged()
        }
    }
}
