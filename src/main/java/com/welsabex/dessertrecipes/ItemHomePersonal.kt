package com.welsabex.dessertrecipes

/**
 * A recommended recipe: image URL, recipe id, title and cooking time.
 */
class ItemHomePersonal(val pimgurl: String, val pid: String, val ptitle: String, val pduration: String)
