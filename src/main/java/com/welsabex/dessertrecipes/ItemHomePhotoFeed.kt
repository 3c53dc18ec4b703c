package com.welsabex.dessertrecipes

/**
 * A user's photo of a recipe, shown as a home story.
 */
class ItemHomePhotoFeed(val recipeid: String, val imageurl: String, val username: String, val userphoto: String)
