// Stand-in for the product's Teleion relay server, written for tests and local runs.
// Plain HTTP routes on the relay port: the team vault (opaque encrypted envelopes) and app updates.
package relay

import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.source
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.time.Instant

internal class RelayHttpRoutes(
    private val updateApk: File?,
    private val updateVersion: String,
    private val updateVersionCode: Int,
    private val baseHttpUrl: () -> String,
) {
    /** One document per vault id; only the SHA-256 of the bearer token is kept. */
    private class VaultDoc(val tokenVerifier: ByteArray, val revision: Long, val envelope: String)

    private val vaults = HashMap<String, VaultDoc>()

    fun handle(request: RecordedRequest, url: HttpUrl): MockResponse = when (url.encodedPath) {
        "/team-vault", "/team-vault/" -> teamVault(request, url)
        "/updates/android-latest.json" -> if (request.method == "GET") manifest() else status(405)
        "/updates/app.apk" -> if (request.method == "GET") apk() else status(405)
        else -> status(404)
    }

    private fun teamVault(request: RecordedRequest, url: HttpUrl): MockResponse {
        val vaultId = url.queryParameter("vaultId")?.trim()?.lowercase().orEmpty()
        if (vaultId.isEmpty()) return json(400, JSONObject().put("error", "missing_vault_id"))
        val auth = request.getHeader("Authorization")?.trim().orEmpty()
        val token = if (auth.startsWith("Bearer ", ignoreCase = true)) auth.substring(7).trim() else ""
        if (token.isEmpty()) return json(401, JSONObject().put("error", "missing_token"))
        val verifier = sha256(token.toByteArray(Charsets.UTF_8))

        synchronized(vaults) {
            val stored = vaults[vaultId]
            if (stored != null && !MessageDigest.isEqual(stored.tokenVerifier, verifier)) {
                return json(403, JSONObject().put("error", "forbidden"))
            }
            return when (request.method) {
                "GET" -> if (stored == null) json(404, JSONObject().put("error", "not_found")) else json(
                    200,
                    JSONObject().put("vaultId", vaultId).put("revision", stored.revision)
                        .put("envelope", JSONObject(stored.envelope)),
                )
                "PUT" -> {
                    val body = try {
                        JSONObject(request.body.clone().readUtf8())
                    } catch (_: Exception) {
                        return json(400, JSONObject().put("error", "bad_json"))
                    }
                    val envelope = body.optJSONObject("envelope")
                    val revision = body.optLong("revision", -1L)
                    if (envelope == null || revision < 0) return json(400, JSONObject().put("error", "bad_request"))
                    val current = stored?.revision ?: 0L
                    if (revision != current + 1) return json(409, JSONObject().put("revision", current))
                    vaults[vaultId] = VaultDoc(verifier, revision, envelope.toString())
                    json(200, JSONObject().put("revision", revision))
                }
                else -> status(405)
            }
        }
    }

    private fun manifest(): MockResponse {
        val apk = updateApk?.takeIf { it.isFile } ?: return status(404)
        val digest = MessageDigest.getInstance("SHA-256")
        apk.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return json(
            200,
            JSONObject()
                .put("version", updateVersion)
                .put("versionCode", updateVersionCode)
                .put("downloadUrl", "${baseHttpUrl()}/updates/app.apk")
                .put("fileSize", apk.length())
                .put("sha256", hex(digest.digest()))
                .put("releaseNotes", "")
                .put("publishedAt", Instant.now().toString()),
        )
    }

    private fun apk(): MockResponse {
        val apk = updateApk?.takeIf { it.isFile } ?: return status(404)
        val body = Buffer().apply { apk.source().use { writeAll(it) } }
        return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(body)
    }

    private fun json(code: Int, body: JSONObject): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun status(code: Int): MockResponse = MockResponse().setResponseCode(code)

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
