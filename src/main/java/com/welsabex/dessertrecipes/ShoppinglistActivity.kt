/*
 * Shopping list screen: hands its layout and title to ScreenActivity.
 */
package com.welsabex.dessertrecipes

class ShoppinglistActivity : ScreenActivity(R.layout.activity_shoppinglist, R.string.shopping_list)
