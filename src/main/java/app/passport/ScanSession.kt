/*
 * Holds one scan's document fields, chip records and artifact file paths, plus the network and
 * file helpers the scan flow uses. The companion keeps the shared Environment, which load fills
 * from string resources. callBackend and fetchMetaData reload it before use, and lookupIp reads
 * its lookup addresses from it. fetchMetaData combines both IP addresses and the device name into
 * a MetaDataModel for the location's handler.
 */
package app.passport

import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.Build
import app.common.SdkContext
import app.repository.LocationResult
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject
import rentabex.verify.sdk.model.MetaDataModel
import rentabex.verify.sdkNew.R

class ScanSession {
    var documentNumber: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var nationality: String? = null
    /**
     * Unlike the other text fields, gender starts as an empty string rather than null.
     */
    var gender: String = ""
    var birthDate: String? = null
    var expiryDate: String? = null
    var issuingState: String? = null
    var thumbnail: ByteArray? = null
    var sodData: ByteArray? = null
    var placeOfBirth: String? = null
    var address: String? = null
    var phone: String? = null
    var faceImage: ByteArray? = null
    var fingerprint: ByteArray? = null
    var signature: ByteArray? = null
    var dataGroup2: ByteArray? = null
    var dataGroup3: ByteArray? = null
    var dataGroup4: ByteArray? = null
    var dataGroup5: ByteArray? = null
    var documentType: String? = null
    var rawDocumentData: ByteArray? = null
    var mrzLine1: String? = null
    var mrzLine2: String? = null
    var mrzLine3: String? = null
    var fatherName: String? = null
    var motherName: String? = null
    var spouseName: String? = null
    /**
     * An ID card's six chip records, each as the JSON text the chip holds.
     */
    var documentDetailsRaw: String? = null
    var personNameRaw: String? = null
    var personDetailsRaw: String? = null
    var additionalDataRaw: String? = null
    var issuingInfoRaw: String? = null
    var optionalFieldsRaw: String? = null
    /**
     * Maps each known artifact type to the file key stored by putArtifact; a second put for the
     * same type replaces the earlier key.
     */
    val artifactPaths = mutableMapOf<ArtifactType, String>()
    private val artifactTypes = listOf(
        ArtifactType.FACE,
        ArtifactType.SELFIE,
        ArtifactType.BACK,
        ArtifactType.FRONT,
        ArtifactType.NFC,
        ArtifactType.NFC_IMAGE
    )

    fun putArtifact(fileKey: String, artifactType: String) {
        // Looks the code up among the six listed types; an unknown code is only printed to
        // standard output and nothing is stored.
        artifactTypes.find { it.code() == artifactType }
            ?.let { artifactPaths[it] = fileKey }
            ?: println("Invalid artifact type: $artifactType")
    }

    /**
     * Hands the handler the caller's IP addresses, the device name and the location's coordinates.
     */
    suspend fun fetchMetaData(location: LocationResult) {
        // The lookups below read ipUrl and ipv6Url from the shared environment, so it is loaded
        // first.
        environment.load()
        // The handler runs once, after both lookups finish; a failed lookup arrives as null.
        lookupIp { ipAddress, ipv6Address ->
            location.handler(MetaDataModel(ipAddress, ipv6Address, getDeviceName(), location.latitude, location.longitude))
        }
    }

    /**
     * The backend's addresses and the app key sent with a verification, from the environment
     * settings (res/values/environment.xml).
     */
    class Environment {
        var baseUrl = ""
        var ipUrl = ""
        var ipv6Url = ""
        var appKey = ""

        /**
         * Each call rereads all four strings from the SDK context's resources, replacing earlier
         * values; before the first call they are empty.
         */
        fun load() {
            val resources = SdkContext.getInstance().context.resources
            baseUrl = resources.getString(R.string.backend_base_url)
            ipUrl = resources.getString(R.string.ip_lookup_url)
            ipv6Url = resources.getString(R.string.ipv6_lookup_url)
            appKey = resources.getString(R.string.app_key)
        }
    }

    companion object {
        /**
         * Created lazily by SettingsProvider; getInstance always returns this one session.
         */
        @Volatile
        @JvmField
        var cachedInstance: ScanSession? = null
        private val settingsProvider = SettingsProvider()

        fun getInstance(): ScanSession = settingsProvider.getSettings()

        fun setInstance(instance: ScanSession?) {
            cachedInstance = instance
        }

        val environment = Environment()

        /**
         * Only forces getInstance to run, discarding the session it returns.
         */
        fun prepare() {
            getInstance()
        }

        /**
         * Sends the body (a POST; none is a GET) to the backend's path and reads its JSON answer as
         * the given type. A refusal throws with the backend's message.
         */
        internal fun <T> callBackend(
            path: String,
            answerType: Class<T>,
            headers: Map<String, String> = emptyMap(),
            body: ByteArray? = null,
            contentType: String = "application/json"
        ): T {
            environment.load()
            // The path is joined to baseUrl by plain concatenation, so exactly one of them must
            // supply the separating slash.
            val connection = URL(environment.baseUrl + path).openConnection() as HttpURLConnection
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // Without a body the connection keeps HttpURLConnection's default GET method and no
            // Content-Type is set.
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.outputStream.use { it.write(body) }
            }
            // Any 2xx status counts as accepted; 201 reads the input stream, while 404 reads the
            // error stream and throws below.
            val accepted = connection.responseCode in 200..299
            val answer = (if (accepted) connection.inputStream else connection.errorStream)
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            if (!accepted) {
                // The message is the JSON message field, or else text like HTTP 404; an error body
                // that isn't JSON makes JSONObject throw its JSONException instead.
                throw IOException(JSONObject(answer).optString("message", "HTTP ${connection.responseCode}"))
            }
            return Gson().fromJson(answer, answerType)
        }

        /**
         * Reads only the first line of the answer as a JSON object and returns its ip field; any
         * network, parse or missing-field failure prints the stack trace and returns null.
         */
        internal fun fetchIpAddress(urlString: String): String? {
            return try {
                val connection = URL(urlString).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setRequestProperty("User-Agent", "Mozilla/5.0")
                val response =
                    BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readLine() }
                JSONObject(response).getString("ip")
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        fun getDeviceName(): String {
            // Brand and model joined by an underscore, e.g. brand abc with model X1 gives abc_X1.
            return Build.BRAND + "_" + Build.MODEL
        }

        fun checkReleaseBuild() {
            val isValid = "release".equals("release", ignoreCase = true)
        }

        /**
         * Turns six-digit yyMMdd text into yyyy-MM-dd; the century comes from SimpleDateFormat's
         * two-digit-year rule, and text it cannot parse throws ParseException.
         */
        fun formatDate(dateStr: String): String? {
            val date = SimpleDateFormat("yyMMdd", Locale.US).parse(dateStr)
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            return if (date != null) format.format(date) else null
        }

        /**
         * Writes the bitmap as a JPEG at quality 100 into the cache directory, named by the
         * current time in milliseconds; use closes the stream even if compress throws.
         */
        fun saveBitmapToTempFile(bitmap: Bitmap, context: ContextWrapper): File {
            val tempFile = File(context.cacheDir, "upload_image_${System.currentTimeMillis()}.jpg")

            FileOutputStream(tempFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
            }

            return tempFile
        }
    }
}
