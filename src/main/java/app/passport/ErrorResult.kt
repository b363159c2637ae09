/*
 * Wraps an error message string as a UiState, passing also 2.
 */
package app.passport

data class ErrorResult(val exception:String):UiState(exception, 2) {
    override fun toString(): String = "Error(exception=$exception)"
}
