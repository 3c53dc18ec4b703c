package com.welsabex.dessertrecipes

/**
 * A recipe that a user wrote, shown as DetailActivity shows one.
 */
class MyRecipeDetailActivity : DetailActivity() {
    override val layoutId = R.layout.activity_my_recipe_detail
}
