package app.passport

/**
 * The tag is stored, but log sits on the companion and never reads it.
 */
class TagLogger(private val tag: String) {
    companion object {
        fun log(message: String) {
            // No output is produced
        }
    }
}
