package jp.raltetro.dokonokoapp.search.model

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import jp.raltetro.dokonokoapp.HostRunner
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class SearchHistoryRepositoryTest {
    private val repository = SearchHistoryRepository()

    private fun find(word: String): List<String> {
        var found: List<String>? = null
        repository.find(word) { found = it }
        val deadline = System.currentTimeMillis() + 5000
        while (found == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return found!!
    }

    private fun addAndWait(word: String) {
        repository.add(word)
        // add runs on the dispatch pool; a find queued after it sees its result, and the pause
        // gives each word its own timestamp.
        Thread.sleep(20)
        find(word)
    }

    @Test
    fun wordsComeBackNewestFirstAndByPrefix() {
        addAndWait("shiba")
        addAndWait("poodle")
        addAndWait("shih tzu")
        assertEquals(listOf("shih tzu", "shiba"), find("shi"))
        // Adding a word again moves it to the top instead of storing it twice.
        addAndWait("shiba")
        assertEquals(listOf("shiba", "shih tzu"), find("shi"))
        assertEquals(listOf("shiba", "shih tzu", "poodle"), find("").filter { it in setOf("shiba", "shih tzu", "poodle") })

        repository.delete("shiba")
        Thread.sleep(20)
        assertEquals(listOf("shih tzu"), find("shi"))
    }
}
