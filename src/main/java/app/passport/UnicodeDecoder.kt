package app.passport

/**
 * Turns the \uXXXX escapes in which ID cards hold native text into that text. skipNfc is set when
 * the user skipped the chip, so no chip data is sent.
 */
class UnicodeDecoder {
    var skipNfc = false

    fun decode(text: String): String =
        Regex("\\\\u([0-9a-fA-F]{4})").replace(text) { it.groupValues[1].toInt(16).toChar().toString() }

    companion object {
        @Volatile
        @JvmField
        var instance: UnicodeDecoder? = null
        private val instanceProvider = InstanceProvider()

        fun getInstance(): UnicodeDecoder = instanceProvider.getDecoder()
    }
}
