/*
 * Stand-in for com.google.android.gms.tasks, which no reachable registry serves: only what
 * ai/InkRecognizer.kt calls. A Task here is already complete when it is made, holding its result.
 */
package com.google.android.gms.tasks

import java.util.concurrent.TimeUnit

class Task<T>(val result: T)

object Tasks {
    @Suppress("UNUSED_PARAMETER")
    fun <T> await(task: Task<T>, timeout: Long, unit: TimeUnit): T = task.result
}
