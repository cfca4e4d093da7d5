package com.cyroren.library.webble.helper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Runs posted jobs one after another in this queue's coroutine context ([Dispatchers.Main] by default).
 */
class JobQueue(context: CoroutineContext = Dispatchers.Main) : CoroutineScope {

    override val coroutineContext = context + SupervisorJob()
    private val channel = Channel<suspend () -> Unit>(QUEUE_SIZE)

    init {
        // A single consumer runs jobs one at a time in post order, and the outer runCatching
        // absorbs the cancellation raised by close().
        launch {
            runCatching {
                for (item in channel) {
                    // A failing job must not stop the queue
                    runCatching { item() }
                }
            }
        }
    }

    /**
     * offer never suspends: with 100 jobs already waiting it returns false and the job is dropped.
     */
    fun post(function: suspend () -> Unit) {
        channel.offer(function)
    }

    fun close() {
        channel.cancel()
        this.coroutineContext.cancel()
    }

    companion object {
        private const val QUEUE_SIZE = 100
    }
}
