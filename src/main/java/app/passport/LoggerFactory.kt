/*
 * Builds a new TagLogger for the given tag on every call.
 */
package app.passport

object LoggerFactory {
    fun getLogger(tag: String): TagLogger = TagLogger(tag)
}
