/*
 * Completion listener for Play Core tasks that returns without reading the task for each of kinds
 * 0 to 3. Any other kind throws NullPointerException only when onComplete runs.
 */
package com.galrevik.dahadaha.screens

import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task

class TaskCompleteListener<ResultT>(
    val kind: Int
) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void?>) {
        when (kind) {
            0 -> {
                return Unit
            }
            1 -> {
                return Unit
            }
            2 -> {
                return Unit
            }
            3 -> {
                return Unit
            }
            else -> throw NullPointerException()
        }
    }

    /**
     * One shared instance for each valid kind. Constructing a listener with any other kind does
     * not fail until it completes a task.
     */
    companion object {
        val ZERO: TaskCompleteListener<Any?> = TaskCompleteListener(0)
        val ONE: TaskCompleteListener<Any?> = TaskCompleteListener(1)
        val TWO: TaskCompleteListener<Any?> = TaskCompleteListener(2)
        val THREE: TaskCompleteListener<Any?> = TaskCompleteListener(3)
    }
}
