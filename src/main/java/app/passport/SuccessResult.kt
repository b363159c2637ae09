/*
 * Wraps optional data of any type as a UiState, with null and 0.
 */
package app.passport

data class SuccessResult<T>(val _data:T?):UiState(_data, null, 0) {
    override fun toString(): String = "Success(_data=$_data)"
}
