package com.welsabex.dessertrecipes

/**
 * A recipe a user wrote, shown as a home story.
 */
class ItemHomeRecipeFeed(val id: String, val name: String, val username: String, val userphoto: String, val imageurl: String)
