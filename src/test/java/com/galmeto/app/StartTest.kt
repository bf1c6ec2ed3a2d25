package com.galmeto.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test fun startShowsABundledPoemWithItsSeedImported() = AppDriver.run {
        start()
        val all = db { all() }
        assertEquals(12, all.size)
        val shown = all.first { has(it.title) }
        assertTrue(text().contains(metaLine(shown.dynasty, shown.author)))
        // The stop button says its word beside its shape.
        assertTrue(shows("结束"))
        // The first launch applied the seed: baseline versions and the pinyin and TTS text.
        assertEquals(100L, prefs.getLong("sync_version_poems", 0))
        assertTrue(all.first { it.id == 1 }.pinyinJson.contains("chuáng"))
        assertTrue(AssetStore.ttsReady)
        // Notifications are asked for once.
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, org.robolectric.Shadows.shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertTrue(prefs.getBoolean("notif_prompted", false))
        println("First screen: " + text())
        screenshot("target/start.png")
    }
}
