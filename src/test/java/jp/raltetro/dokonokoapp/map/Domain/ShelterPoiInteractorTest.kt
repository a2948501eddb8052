package jp.raltetro.dokonokoapp.map.Domain

import android.os.Looper
import java.io.File
import jp.raltetro.dokonokoapp.map.model.Poi
import jp.raltetro.dokonokoapp.model.RaltetroError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import jp.raltetro.dokonokoapp.HostRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.OutsideHosts

/** Inside Japan the shelter API answers, elsewhere the Places nearby search; both reached as the app names them. */
@RunWith(HostRunner::class)
class ShelterPoiInteractorTest {
    private lateinit var hosts: OutsideHosts

    @Before
    fun start() {
        // Key and font file paths come from system properties set for the run.
        hosts = OutsideHosts(File(System.getProperty("raltetro.outside.keys")), "changeit", File(System.getProperty("raltetro.outside.font"))).start()
    }

    @After
    fun stop() = hosts.stop()

    /**
     * Both callbacks store into the same variable. The loop idles the main looper every 10 ms for
     * up to 10 seconds, and if nothing arrives the cast of null fails the test.
     */
    private fun search(lat: Double, lng: Double): List<Poi> {
        var result: Any? = null
        ShelterPoiInteractor().searchPoi(lat, lng, { result = it }, { result = it })
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // A failure answer becomes a test failure that shows the error.
        if (result is RaltetroError) throw AssertionError("failed: $result")
        @Suppress("UNCHECKED_CAST")
        return result as List<Poi>
    }

    @Test
    fun sheltersNearestFirstInJapanAndParksElsewhere() {
        // Near Ueno the first result must be the nearest shelter; for New York the whole list is
        // exactly one park.
        assertEquals("Ueno Park", search(35.713, 139.777).first().name)
        assertEquals(listOf("Central Park"), search(40.78, -73.96).map { it.name })
    }
}
