// Stand-in for the outside hosts the app calls besides its backend: the shelter API
// (api.hinanjyo.jp), the Places nearby search (maps.googleapis.com) over HTTPS on 443, and the font
// archive (dl.ipafont.ipa.go.jp) over HTTP on 80, all on this machine. Runs reach them through the
// JVM's hosts file (stubs/outside-hosts) and a trust store made for the run's certificate. Shelters
// and parks come from places.tsv, nearest first; the font archive holds a copy of a font this
// machine has under the file name the app expects.
package stubs.backend

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class OutsideHosts(private val keyStore: File, private val password: String, private val font: File) {
    class Place(val kinds: List<String>, val name: String, val address: String, val latitude: Double, val longitude: Double)

    private val places: List<Place> = javaClass.getResource("places.tsv")!!.readText().lines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split("\t") }
        .map { Place(it[0].split(","), it[1], it[2], it[3].toDouble(), it[4].toDouble()) }
    private val servers = mutableListOf<HttpServer>()

    fun start(httpsPort: Int = 443, httpPort: Int = 80): OutsideHosts {
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(keyStore).use { load(it, password.toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password.toCharArray()) }.keyManagers, null, null)
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", httpsPort), 0)
        https.httpsConfigurator = HttpsConfigurator(ssl)
        https.createContext("/v/2/shelter/index/") { answer(it, shelters(it.requestURI.path)) }
        https.createContext("/maps/api/place/nearbysearch/json") { answer(it, nearby(it.requestURI.rawQuery.orEmpty())) }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", httpPort), 0)
        http.createContext("/IPAexfont/") { answer(it, null, fontArchive(it.requestURI.path)) }
        listOf(https, http).forEach { it.start(); servers.add(it) }
        return this
    }

    fun stop() = servers.forEach { it.stop(0) }

    private fun answer(exchange: HttpExchange, json: Any?, bytes: ByteArray? = null) {
        val body = bytes ?: Gson().toJson(json).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (bytes != null) "application/zip" else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /** /v/2/shelter/index/lat/{lat}/lng/{lng}/limit/{limit}/only/{types}: the nearest shelters. */
    private fun shelters(path: String): Any {
        val p = path.trim('/').split("/").zipWithNext().toMap()
        val lat = p["lat"]!!.toDouble()
        val lng = p["lng"]!!.toDouble()
        val results = places.withIndex().filter { "shelter" in it.value.kinds }
            .sortedBy { distanceKm(lat, lng, it.value.latitude, it.value.longitude) }
            .take(p["limit"]?.toIntOrNull() ?: 10)
            .map { (i, place) -> mapOf("id" to i + 1L, "title" to place.name, "address" to place.address, "annotationId" to p["only"]?.toIntOrNull(),
                "latitude" to place.latitude, "longitude" to place.longitude) }
        return mapOf("responseType" to "shelter", "sections" to listOf(mapOf("title" to "shelter", "results" to results)))
    }

    /** location=lat,lng&radius=<m>&types=park: the places of that kind within the radius. */
    private fun nearby(query: String): Any {
        val q = query.split("&").filter { "=" in it }.associate { it.substringBefore("=") to java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val (lat, lng) = q["location"]!!.split(",").map { it.toDouble() }
        val radiusKm = (q["radius"]?.toDoubleOrNull() ?: 1000.0) / 1000
        val results = places.filter { place -> (q["types"] ?: "").split("|").any { it in place.kinds } }
            .filter { distanceKm(lat, lng, it.latitude, it.longitude) <= radiusKm }
            .map { mapOf("name" to it.name, "vicinity" to it.address, "geometry" to mapOf("location" to mapOf("lat" to it.latitude, "lng" to it.longitude))) }
        return mapOf("status" to if (results.isEmpty()) "ZERO_RESULTS" else "OK", "results" to results)
    }

    /** A zip named like the request (e.g. ipaexm00301.zip) holding the font as ipaexm.ttf in a folder of that name. */
    private fun fontArchive(path: String): ByteArray {
        val name = path.substringAfterLast("/").removeSuffix(".zip")
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("$name/${name.trimEnd { it.isDigit() }}.ttf"))
            zip.write(font.readBytes())
            zip.closeEntry()
        }
        return out.toByteArray()
    }
}

/** The great-circle distance between two places in kilometres (haversine). */
internal fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = Math.pow(Math.sin(dLat / 2), 2.0) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2.0)
    return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
}
