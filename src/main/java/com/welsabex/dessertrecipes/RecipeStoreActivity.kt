/*
 * A screen that only opens its layout, titled recipe_finder, through ScreenActivity.
 */
package com.welsabex.dessertrecipes

class RecipeStoreActivity : ScreenActivity(R.layout.activity_recipe_store, R.string.recipe_finder)
