/*
 * A screen that only opens its layout, titled favorites, through ScreenActivity.
 */
package com.welsabex.dessertrecipes

class FavoritesActivity : ScreenActivity(R.layout.activity_favorites, R.string.favorites)
