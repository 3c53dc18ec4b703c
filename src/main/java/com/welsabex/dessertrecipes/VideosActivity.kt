/*
 * Videos screen: hands its layout and toolbar title to ScreenActivity.
 */
package com.welsabex.dessertrecipes

class VideosActivity : ScreenActivity(R.layout.activity_videos, R.string.videos)
