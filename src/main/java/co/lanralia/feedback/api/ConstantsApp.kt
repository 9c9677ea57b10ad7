/*
 * Holds the default API base URL, used when InjectorService.url is empty.
 */
package co.lanralia.feedback.api

class ConstantsApp {
    companion object {
        var URL = "https://api-alpha.example"
    }

}
