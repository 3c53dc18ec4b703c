/*
 * Search screen: hands its layout and toolbar title to ScreenActivity.
 */
package com.welsabex.dessertrecipes

class SearchActivity : ScreenActivity(R.layout.activity_search, R.string.search_for_recipes)
