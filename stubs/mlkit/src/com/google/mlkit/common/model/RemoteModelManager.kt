/*
 * Stand-in for ML Kit's model manager, which no reachable registry serves: only what
 * ai/InkRecognizer.kt calls. A download completes at once and is remembered in memory for the
 * life of the process; nothing is fetched.
 */
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task

abstract class RemoteModel(val name: String)

class DownloadConditions private constructor() {
    class Builder {
        fun build() = DownloadConditions()
    }
}

class RemoteModelManager private constructor() {
    private val downloaded = HashSet<String>()

    fun isModelDownloaded(model: RemoteModel): Task<Boolean> =
        Task(synchronized(downloaded) { model.name in downloaded })

    @Suppress("UNUSED_PARAMETER")
    fun download(model: RemoteModel, conditions: DownloadConditions): Task<Void?> {
        synchronized(downloaded) { downloaded.add(model.name) }
        return Task(null)
    }

    companion object {
        private val instance = RemoteModelManager()
        fun getInstance() = instance
    }
}
