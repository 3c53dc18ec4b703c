/*
 * Shows one story, which arrives entirely through intent extras. storytitle sets both the screen
 * title and a text view; auther and autherimg fill the author row, and storyimgurl fills the
 * preview picture. storyurl is parsed into a Uri and played in a VideoView that has standard media
 * controls.
 */
package com.welsabex.dessertrecipes

import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import com.bumptech.glide.Glide

/**
 * A story's video with its title, author and picture.
 */
class VideoPreviewActivity : ScreenActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openScreen(R.layout.activity_video_preview, intent.getStringExtra("storytitle"))
        findViewById<TextView>(R.id.storytitleTextview).text = intent.getStringExtra("storytitle")
        findViewById<TextView>(R.id.authernameTextview).text = intent.getStringExtra("auther")
        Glide.with(this).load(intent.getStringExtra("autherimg")).circleCrop().into(findViewById<ImageView>(R.id.autherImageview))
        Glide.with(this).load(intent.getStringExtra("storyimgurl")).fitCenter().into(findViewById<ImageView>(R.id.previewImageview))
        val playerview = findViewById<VideoView>(R.id.playerview)
        playerview.setMediaController(MediaController(this))
        playerview.setVideoURI(Uri.parse(intent.getStringExtra("storyurl")))
        // Playback starts as soon as the screen is created, without waiting for a tap on the
        // controls.
        playerview.start()
    }
}
