/*
 * Wraps a result with its status, optional data and a message. Only error sets the message;
 * success and loading leave it null.
 */
package co.lanralia.feedback.api

data class Resource<out T>(
    val status: Status,
    val data: T?,
    val message: String?
) {

    companion object {
        fun <T> success(data: T): Resource<T> {
            return Resource(Status.SUCCESS, data, null)

        }

        fun <T> error(data: T?, message: String?): Resource<T> {
            return Resource(Status.ERROR, data, message)
        }

        fun <T> loading(data: T?): Resource<T> {
            return Resource(Status.LOADING, data, null)
        }
    }
}
