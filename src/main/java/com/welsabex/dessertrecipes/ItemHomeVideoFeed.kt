package com.welsabex.dessertrecipes

/**
 * A video or kitchen story of the home screen.
 */
class ItemHomeVideoFeed(val storyurl: String, val storyimgurl: String, val storytitle: String, val storydesc: String, val auther: String, val autherimg: String)
