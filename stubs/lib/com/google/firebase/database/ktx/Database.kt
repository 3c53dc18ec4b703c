// Stand-in for the Realtime Database's Kotlin extension (Firebase.database), backed by the local stand-in.
package com.google.firebase.database.ktx

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase

private val instance by lazy { FirebaseDatabase() }

val Firebase.database: FirebaseDatabase
    get() = instance
