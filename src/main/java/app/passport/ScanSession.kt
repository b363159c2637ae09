package app.passport

import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

class ScanSession {
    var documentNumber: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var nationality: String? = null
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
    /**
     * One file key per artifact type; a later put for the same type replaces the earlier key.
     */
    private val artifactFiles = mutableMapOf<ArtifactType, String>()
    private val artifactTypes = listOf(
        ArtifactType.FIRST,
        ArtifactType.SECOND,
        ArtifactType.THIRD,
        ArtifactType.FOURTH,
        ArtifactType.FIFTH,
        ArtifactType.SIXTH
    )

    /**
     * artifactType must equal the code() of one of the six listed types; any other value is
     * printed and dropped.
     */
    fun putArtifact(fileKey: String, artifactType: String) {
        artifactTypes.find { it.code() == artifactType }
            ?.let { artifactFiles[it] = fileKey }
            ?: println("Invalid artifact type: $artifactType")
    }

    companion object {
        @Volatile
        private var INSTANCE: ScanSession? = null

        fun getInstance(): ScanSession? = INSTANCE

        fun setInstance(instance: ScanSession?) {
            INSTANCE = instance
        }

        /**
         * Reads only the first response line as JSON and returns its "ip" field; any failure
         * (network, non-JSON, no "ip") gives null.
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
            return Build.BRAND + "_" + Build.MODEL
        }

        fun checkReleaseBuild() {
            val isValid = "release".equals("release", ignoreCase = true)
        }

        fun formatDate(dateStr: String): String? {
            // A six-digit yyMMdd value becomes yyyy-MM-dd; the two-digit year falls within 80
            // years before to 20 years after now, and unparseable input throws.
            val date = SimpleDateFormat("yyMMdd", Locale.getDefault()).parse(dateStr)
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            return if (date != null) format.format(date) else null
        }

        fun saveBitmapToTempFile(bitmap: Bitmap, context: ContextWrapper): File {
            // The millisecond timestamp keeps successive images from overwriting each other; the
            // files are not deleted here.
            val tempFile = File(context.cacheDir, "upload_image_${System.currentTimeMillis()}.jpg")

            FileOutputStream(tempFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
            }

            return tempFile
        }
    }
}
