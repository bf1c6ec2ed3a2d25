/*
 * Starts the app and keeps the splash screen up while startup finishes. On Android 13 and later it
 * asks once for notification permission. It opens the poem database and passes its DAO, with a
 * first-launch flag, to the App composable. onStart and onStop report foreground visibility to
 * AppForeground.
 */
package com.galmeto.app

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.galmeto.app.data.AppDatabase

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // 启动计时基准在安装闪屏之前记录。
        val splashStart = SystemClock.uptimeMillis()
        // The splash screen library requires installSplashScreen to run before super.onCreate.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // 只问一次。
                val prefs = getSharedPreferences("lfp", MODE_PRIVATE)
                if (!prefs.getBoolean("notif_prompted", false)) {
                    // The flag is saved before the request is made, so a dismissed or denied
                    // dialog is never shown again on later launches.
                    prefs.edit().putBoolean("notif_prompted", true).apply()
                    requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1001)
                }
            }
        }
        // This is read before the DAO is obtained, so it reflects whether a database file existed
        // at launch.
        val firstLaunch = !getDatabasePath("poems.db").exists()
        val dao = AppDatabase.get(this).poemDao()
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = Accent, background = Paper)) {
                App(dao, firstLaunch)
            }
        }
        // 闪屏至少保留 1.2 秒；TTS 尚未就绪时最多保留到 4.2 秒。
        if (savedInstanceState == null) {
            splashScreen.setKeepOnScreenCondition {
                val elapsed = SystemClock.uptimeMillis() - splashStart
                // Example: at 2500 ms the splash stays while ttsReady is false and is released as
                // soon as it turns true. From 4200 ms on it is released either way.
                elapsed < 1200L || (!AssetStore.ttsReady && elapsed < 4200L)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Visibility follows onStart and onStop, so it is true whenever the activity is visible,
        // even when it is not focused.
        AppForeground.setVisible(true)
    }

    override fun onStop() {
        super.onStop()
        AppForeground.setVisible(false)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // With firstOrNull, an empty result array counts as not granted, so the toast still
        // appears.
        if (requestCode == 1001 && grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "通知权限未开启：播放仍可继续，但通知栏控制不会显示", Toast.LENGTH_LONG).show()
        }
    }
}
