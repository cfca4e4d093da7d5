/*
 * Builds a JobQueue running on the calling scope's coroutine context.
 */
@file:JvmName("JobQueueKt")

package com.cyroren.library.webble.helper

import kotlinx.coroutines.CoroutineScope

fun CoroutineScope.createJobQueue() = JobQueue(coroutineContext)
