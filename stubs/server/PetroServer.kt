// STAND-IN, not the real backend: a small HTTP server for the web API that the app's ApiService
// describes (under api/), the uploaded files (under files/) and the Google Distance Matrix call
// (under maps/api/). In-memory state, seeded from seed.json beside this file.
// Alone: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.PetroServerKt [-Dexec.args=PORT]
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class PetroServer(port: Int, private val seedFile: File, private val filesDir: File) {
    private class Request(val user: Int?, val query: Map<String, String>, val body: ByteArray, val contentType: String) {
        fun json(): JsonObject = JsonParser().parse(String(body, Charsets.UTF_8)).asJsonObject
    }

    private class Reply(val code: Int, val body: JsonElement)

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(port), 0)
    val port: Int get() = server.address.port

    private lateinit var seed: JsonObject
    private val users = mutableMapOf<Int, JsonObject>()
    private val sites = mutableMapOf<Int, JsonObject>()
    private val tokens = mutableMapOf<String, Int>()
    private val visits = mutableListOf<JsonObject>()
    private val siteInfos = mutableMapOf<Int, JsonObject>()
    private val positions = mutableListOf<JsonObject>()

    /** Method and lower-case path under api/ -> handler. The first three need no token. */
    private val routes: Map<String, (Request) -> Reply> = mapOf(
        "POST authentication/login" to ::login,
        "GET common/getappversion" to { _ -> ok(seed["appVersion"]) },
        "GET common/getsystemdatetime" to { _ -> ok(gson.toJsonTree(now(0))) },
        "POST authentication/changepassword" to ::changePassword,
        "GET userprofile/getuserbyid" to { r -> found(users[r.query["userId"]?.toIntOrNull()]?.let(::publicUser)) },
        "POST site/getsitesbyuser" to ::sitesByUser,
        "GET site/getbyid" to { r -> found(sites[r.query["siteId"]?.toIntOrNull()]?.let(::publicSite)) },
        "POST site/addsite" to { r -> addVisit(r.json(), 0) },
        "GET site/getlastvisitedsite" to ::lastVisit,
        "POST site/savesiteinfo" to ::saveSiteInfo,
        "POST file/uploadfile" to ::upload,
        "POST site/savetracking" to { r -> r.json().also { positions.add(it) }.let { ok(it, "Position saved") } }
    )
    private val openRoutes = routes.keys.take(3)

    init {
        reset()
        server.createContext("/") { exchange ->
            val reply = try {
                handle(exchange)
            } catch (e: Exception) {
                Reply(500, error("errorDescription", e.toString()))
            }
            if (reply != null) send(exchange, reply.code, "application/json; charset=utf-8", gson.toJson(reply.body).toByteArray())
        }
        server.executor = Executors.newCachedThreadPool()
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    /** Back to the seed: users, passwords, sites and visits as in seed.json; no tokens, no uploads. */
    @Synchronized
    fun reset() {
        seed = JsonParser().parse(seedFile.readText()).asJsonObject
        users.clear(); sites.clear(); tokens.clear(); visits.clear(); siteInfos.clear(); positions.clear()
        seed["users"].asJsonArray.forEach { users[it.asJsonObject["UserID"].asInt] = it.asJsonObject }
        seed["sites"].asJsonArray.forEach { sites[it.asJsonObject["SiteID"].asInt] = it.asJsonObject }
        seed["visits"].asJsonArray.forEach { addVisit(it.asJsonObject.deepCopy(), it.asJsonObject["DaysAgo"].asLong) }
        filesDir.deleteRecursively()
        filesDir.mkdirs()
    }

    /** Null when the answer was already sent (a file). */
    private fun handle(exchange: HttpExchange): Reply? {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        if (path.startsWith("/files/")) {
            val file = File(filesDir, path.removePrefix("/files/")).canonicalFile
            if (!file.isFile || !file.path.startsWith(filesDir.canonicalPath)) return Reply(404, error("message", "No such file"))
            send(exchange, 200, URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream", file.readBytes())
            return null
        }
        // Google's Distance Matrix service refuses requests without a valid key, answering
        // REQUEST_DENIED. This stub answers the path without checking for any key parameter.
        if (path == "/maps/api/distancematrix/json") return Reply(200, distanceMatrix(query))
        val route = exchange.requestMethod + " " + path.removePrefix("/api/").lowercase()
        val handler = routes[route]
        if (!path.startsWith("/api/") || handler == null) return Reply(404, error("message", "No HTTP resource was found that matches the request URI"))
        val body = exchange.requestBody.readBytes()
        synchronized(this) {
            val user = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            if (user == null && route !in openRoutes) return Reply(401, error("message", "Authorization has been denied for this request."))
            return handler(Request(user, query, body, exchange.requestHeaders.getFirst("Content-Type") ?: ""))
        }
    }

    private fun login(r: Request): Reply {
        val body = r.json()
        val user = users.values.firstOrNull {
            it["UserName"].asString.equals(body["userName"]?.asString, true) && it["Password"].asString == body["password"]?.asString
        } ?: return fail("Invalid user name or password")
        val token = UUID.randomUUID().toString()
        tokens[token] = user["UserID"].asInt
        return ok(JsonObject().apply { addProperty("token", token); add("user", publicUser(user)) }, "Login successful")
    }

    private fun changePassword(r: Request): Reply {
        val body = r.json()
        val user = users[r.user]!!
        if (body["userId"]?.asInt != r.user) return fail("Not allowed to change this user's password")
        if (user["Password"].asString != body["oldPassword"]?.asString) return fail("Current password is incorrect")
        user.addProperty("Password", body["newPassword"].asString)
        return ok(JsonNull.INSTANCE, "Password changed successfully")
    }

    private fun sitesByUser(r: Request): Reply {
        val userId = r.json()["UserID"]?.asInt
        val ids = seed["assignments"].asJsonArray.map { it.asJsonObject }
            .firstOrNull { it["UserID"].asInt == userId }?.get("SiteIDs")?.asJsonArray?.map { it.asInt } ?: emptyList()
        return ok(JsonArray().apply { ids.mapNotNull { sites[it] }.forEach { add(publicSite(it)) } })
    }

    /** Stores the visit and makes it the site's last one: date, status, remarks and feedback. */
    private fun addVisit(visit: JsonObject, daysAgo: Long): Reply {
        val site = sites[visit["SiteID"]?.asInt] ?: return fail("Site not found")
        visit.remove("DaysAgo")
        visit.addProperty("VisitID", visits.size + 1)
        visit.addProperty("VisitedDate", now(daysAgo))
        visits.add(visit)
        site.addProperty("LastVisitedDate", now(daysAgo))
        site.add("StatusID", visit["StatusID"] ?: JsonNull.INSTANCE)
        site.add("AgentRemarks", visit["AgentRemarks"] ?: JsonNull.INSTANCE)
        site.add("Feedback", visit["Feedback"] ?: JsonNull.INSTANCE)
        return ok(JsonNull.INSTANCE, "Site data saved successfully")
    }

    private fun lastVisit(r: Request): Reply {
        val siteId = r.query["siteID"]?.toIntOrNull()
        val visit = visits.lastOrNull { it["SiteID"].asInt == siteId } ?: return fail("No previous visit found for this site")
        return ok(visit)
    }

    private fun saveSiteInfo(r: Request): Reply {
        val info = r.json()
        val siteId = info["SiteID"]?.asInt
        if (siteId !in sites) return fail("Site not found")
        siteInfos[siteId!!] = info
        return ok(JsonNull.INSTANCE, "Site info saved successfully")
    }

    /** Multipart with the folder in part "Type" and the content in part "file"; answers the stored file's name in that folder. */
    private fun upload(r: Request): Reply {
        val parts = multipart(r)
        val folder = parts["Type"]?.second?.toString(Charsets.UTF_8)?.trim() ?: ""
        val file = parts["file"] ?: return Reply(400, error("errorDescription", "No file part"))
        if (!folder.matches(Regex("[A-Za-z0-9_-]+"))) return Reply(400, error("errorDescription", "Invalid Type"))
        val name = UUID.randomUUID().toString().take(8) + "_" + (file.first ?: "file").replace(Regex("[^A-Za-z0-9._-]"), "_")
        File(filesDir, folder).apply { mkdirs() }.resolve(name).writeBytes(file.second)
        return ok(JsonObject().apply { addProperty("docName", name) }, "File uploaded successfully")
    }

    /** Part name -> (file name, content). */
    private fun multipart(r: Request): Map<String, Pair<String?, ByteArray>> {
        val boundary = ("--" + r.contentType.substringAfter("boundary=").trim('"')).toByteArray()
        val result = mutableMapOf<String, Pair<String?, ByteArray>>()
        var start = indexOf(r.body, boundary, 0)
        while (start >= 0) {
            val headersEnd = indexOf(r.body, "\r\n\r\n".toByteArray(), start)
            val next = indexOf(r.body, boundary, start + boundary.size)
            if (headersEnd < 0 || next < 0) break
            val headers = String(r.body, start, headersEnd - start, Charsets.UTF_8)
            val name = Regex("; name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (name != null) result[name] = fileName to r.body.copyOfRange(headersEnd + 4, next - 2)
            start = next
        }
        return result
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    /** Rows (origins) x elements (destinations), "lat,lng" separated by "|": great-circle metres, 40 km/h. */
    private fun distanceMatrix(query: Map<String, String>): JsonObject {
        val origins = query["origins"]?.split("|")
        val destinations = query["destinations"]?.split("|")
        if (origins == null || destinations == null) return JsonObject().apply { add("rows", JsonArray()); addProperty("status", "INVALID_REQUEST") }
        val imperial = query["units"] == "imperial"
        val rows = JsonArray()
        for (origin in origins) {
            val elements = JsonArray()
            for (destination in destinations) {
                val a = latLng(origin)
                val b = latLng(destination)
                elements.add(JsonObject().apply {
                    if (a == null || b == null) {
                        addProperty("status", "NOT_FOUND")
                    } else {
                        // Google's service measures distance along roads and takes the duration
                        // from road data. This stub gives the straight great-circle distance and a
                        // duration at a fixed 40 km/h. For example, 1112 m / 666.7 m per minute ≈
                        // 1.67, which becomes "2 mins".
                        val metres = greatCircle(a, b)
                        val text = if (imperial) String.format(Locale.US, "%.1f mi", metres / 1609.344)
                            else String.format(Locale.US, "%.1f km", metres / 1000)
                        val minutes = (metres / (40000.0 / 60)).roundToInt().coerceAtLeast(1)
                        add("distance", JsonObject().apply { addProperty("text", text); addProperty("value", metres.roundToInt()) })
                        add("duration", JsonObject().apply {
                            addProperty("text", if (minutes == 1) "1 min" else "$minutes mins"); addProperty("value", minutes * 60)
                        })
                        addProperty("status", "OK")
                    }
                })
            }
            rows.add(JsonObject().apply { add("elements", elements) })
        }
        // Google's reply also carries origin_addresses and destination_addresses. This stub's
        // reply has only rows and status.
        return JsonObject().apply { add("rows", rows); addProperty("status", "OK") }
    }

    private fun latLng(text: String): Pair<Double, Double>? {
        val parts = text.split(",").map { it.trim().toDoubleOrNull() }
        return if (parts.size == 2 && parts[0] != null && parts[1] != null) parts[0]!! to parts[1]!! else null
    }

    private fun greatCircle(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val lat1 = Math.toRadians(a.first)
        val lat2 = Math.toRadians(b.first)
        val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin(Math.toRadians(b.second - a.second) / 2).pow(2)
        return 2 * 6371000 * asin(sqrt(h))
    }

    private fun publicUser(user: JsonObject) = user.deepCopy().apply { remove("Password") }

    private fun publicSite(site: JsonObject) = site.deepCopy().apply {
        val manager = seed["territoryManagers"].asJsonArray.map { it.asJsonObject }
            .firstOrNull { it["ID"].asInt == site["TerritoryManagerID"]?.asInt }
        remove("TerritoryManagerID")
        addProperty("TerritoryManager", manager?.get("Name")?.asString)
        addProperty("TerritoryManagerCellNo", manager?.get("CellNo")?.asString)
    }

    private fun ok(data: JsonElement?, message: String = "Success") = Reply(200, wrap(1, data, message))

    private fun fail(message: String) = Reply(200, wrap(0, JsonNull.INSTANCE, message))

    private fun found(data: JsonElement?) = if (data == null) fail("Not found") else ok(data)

    private fun wrap(code: Int, data: JsonElement?, message: String) = JsonObject().apply {
        addProperty("responseCode", code); add("data", data ?: JsonNull.INSTANCE); addProperty("message", message)
    }

    private fun error(field: String, message: String) = JsonObject().apply { addProperty(field, message) }

    /** UTC, in the app's SERVER_DATE_FORMAT. */
    private fun now(daysAgo: Long) = LocalDateTime.now(ZoneOffset.UTC).minusDays(daysAgo)
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))

    private fun send(exchange: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8080
    val seed = File(System.getProperty("petrotracker.seed", "stubs/server/seed.json"))
    val server = PetroServer(port, seed, Files.createTempDirectory("petrotracker-files").toFile())
    server.start()
    println("API stand-in on http://localhost:${server.port}/ (run the app with -Dpetrotracker.server=http://localhost:${server.port}/)")
}
