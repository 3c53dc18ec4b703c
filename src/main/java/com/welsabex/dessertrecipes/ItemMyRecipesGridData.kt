package com.welsabex.dessertrecipes

/**
 * One of the user's own recipes.
 */
class ItemMyRecipesGridData(val id: String, val recipename: String, val imgurl: String)
