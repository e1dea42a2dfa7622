package com.melrarix.app.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AppContainer.from builds the whole graph under Robolectric, once per process, and Room opens its database. */
@RunWith(RobolectricTestRunner::class)
class AppContainerTest {
    @Test
    fun fromBuildsTheGraphOnceAndItsChatDatabaseOpens() = runBlocking {
        // Drop a container an earlier test left behind, so this one is built here.
        AppContainer::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val context = ApplicationProvider.getApplicationContext<Context>()
        val c = AppContainer.from(context)
        // Room opens the database on first use: a read opens the file and checks its schema.
        c.chatCacheStore.setActiveUserId(1)
        assertEquals(0, c.chatCacheStore.readChatSummaries().size)
        assertSame(c, AppContainer.from(context))
    }
}
