/*
 * Starts the Compose UI by creating or reusing an activity-scoped ChatViewModel and handing it to
 * AppNavHost.
 */
package com.cylania.survival.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            AppNavHost(viewModel())
        }
    }
}
