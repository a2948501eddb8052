package jp.raltetro.dokonokoapp.api.util

import jp.raltetro.dokonokoapp.api.model.ScaleClass
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// RaltetroApp is not in the build yet (README): a plain Application hosts this test.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UrlUtilsTest {
    @Test
    fun scaleUrlByReplacesTheSizeSegmentAndOriginalDropsIt() {
        val url = "http://127.0.0.1/images/small_light(p=s240)/1.jpg"
        assertEquals("http://127.0.0.1/images/small_light(p=s720)/1.jpg", url.scaleUrlBy(ScaleClass.S720))
        assertEquals("http://127.0.0.1/images//1.jpg", url.scaleUrlBy(ScaleClass.ORIGINAL))
    }
}
