/*
 * As hanako, opens taro's profile, blocks taro from the menu and then unblocks him. Each result is
 * read from the shared repository's blocking list, which must first hold only taro's id and then
 * be empty.
 */
package jp.raltetro.dokonokoapp.user.view

import android.content.Intent
import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.HostRunner
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.RaltetroApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 52: block a user from their profile's menu, and unblock them there. */
@RunWith(HostRunner::class)
class BlockJobsTest : BackendTest() {
    @Test
    fun aUserIsBlockedAndUnblockedFromTheProfileMenu() {
        val taroId = newUser("taro")
        newUser("hanako")
        val profile = launch(UserActivity::class.java, Intent(RaltetroApp.context, UserActivity::class.java).putExtra(UserActivity.EXTRA_USER_ID, taroId))
        assertTrue(waitUntil { shows(profile, "taro") })
        shadowOf(profile).clickMenuItem(R.id.block_user)
        // waitUntil polls because the block lands after the menu tap returns; the list must hold
        // taro's id as its single entry.
        assertTrue(waitUntil { repository.blockingUserList.map { it.userId } == listOf(taroId) })

        shadowOf(profile).clickMenuItem(R.id.unblock_user)
        assertTrue(waitUntil { repository.blockingUserList.isEmpty() })
        assertEquals(emptyList<Long>(), repository.blockingUserList.map { it.userId })
    }
}
