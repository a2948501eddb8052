package jp.raltetro.dokonokoapp.model.font

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import java.io.File
import jp.raltetro.dokonokoapp.RaltetroApp
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import jp.raltetro.dokonokoapp.HostRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.backend.OutsideHosts

@RunWith(HostRunner::class)
class FontLoaderTest {
    /**
     * The same file is served by the hosts and compared with the downloaded copy.
     */
    private val font = File(System.getProperty("raltetro.outside.font"))
    private lateinit var hosts: OutsideHosts

    @Before
    fun start() {
        hosts = OutsideHosts(File(System.getProperty("raltetro.outside.keys")), "changeit", font).start()
    }

    @After
    fun stop() = hosts.stop()

    /**
     * Makes the connectivity manager report a connected network of the given type.
     */
    private fun network(type: Int) {
        val manager = RaltetroApp.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
    }

    @Test
    fun theFontIsFetchedAndUnpackedOnWiFiOnly() {
        network(ConnectivityManager.TYPE_MOBILE)
        FontLoader.download()
        // On mobile data nothing is fetched.
        assertFalse(FontLoader.hasFont)

        network(ConnectivityManager.TYPE_WIFI)
        var done = false
        // The callback sets done; the loop idles the main looper every 10 ms for up to 10 seconds
        // while the download runs.
        FontLoader.download { done = true }
        val deadline = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertArrayEquals(font.readBytes(), FontLoader.fontFile!!.readBytes())
    }
}
