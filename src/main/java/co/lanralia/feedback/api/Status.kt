/*
 * Lists the three states a Resource can report: success, error and loading.
 */
package co.lanralia.feedback.api

enum class Status {
    SUCCESS,
    ERROR,
    LOADING
}
