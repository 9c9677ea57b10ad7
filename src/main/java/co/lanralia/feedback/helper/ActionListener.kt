/*
 * Callback contract that receives a string-keyed map of action values.
 */
package co.lanralia.feedback.helper

interface ActionListener {
    fun action(actions: HashMap<String, Any?>)
}
