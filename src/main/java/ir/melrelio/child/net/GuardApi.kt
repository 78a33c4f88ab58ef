/*
 * Posts alerts as JSON to the parent's server at baseUrl plus /alerts, blocking the caller until a
 * response code arrives.
 */
package ir.melrelio.child.net

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Reports to the parent's server. */
object GuardApi {
    var baseUrl = "http://localhost:8080"

    /** POSTs the alert as JSON; false on any failure, and never throws, as it runs on a bare thread. */
    fun reportAlert(type: String, message: String): Boolean = runCatching {
        with(URL("$baseUrl/alerts").openConnection() as HttpURLConnection) {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write(JSONObject().put("type", type).put("message", message).toString().toByteArray()) }
            // Reading the code sends the request. A 204 counts as success, while a 500 or a
            // refused connection gives false.
            responseCode in 200..299
        }
    }.getOrDefault(false)
}
