package com.welsabex.dessertrecipes

/**
 * A home grid category: image URL, category key and title; "-" in every field marks an ad cell.
 */
class ItemHomeData(val source: String, val qsource: String, val lang: String)
