/*
 * Shared stateless completion listener for Play services tasks that reports only failures to the
 * log; successful tasks produce no output.
 */
package app.callbacks

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

object TaskCompleteLogger : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        // A failure is logged with its exception.
        if (!task.isSuccessful) Log.w("TaskCompleteLogger", "Task failed", task.exception)
    }
}
