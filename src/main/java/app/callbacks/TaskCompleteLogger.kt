package app.callbacks

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

object TaskCompleteLogger : OnCompleteListener<Void> {
    override fun onComplete(listener: Task<Void>) {
        // The failure's exception is read but not handled
        if (!listener.isSuccessful) listener.exception
    }
}
