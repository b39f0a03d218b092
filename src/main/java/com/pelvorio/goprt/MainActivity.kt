/*
 * Entry activity that attaches ShopStore, starts OrderSync, then shows the Compose App edge to
 * edge.
 */
package com.pelvorio.goprt

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.pelvorio.goprt.data.ShopStore
import com.pelvorio.goprt.data.remote.OrderSync

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These run before setContent, ahead of App's first composition.
        ShopStore.attach(applicationContext)
        OrderSync.start()
        enableEdgeToEdge()
        setContent { App() }
    }
}
