/*
 * Bridges a CompletableFuture into a coroutine: it suspends until the future completes, then
 * resumes with the result or rethrows the failure.
 */
package quarivia.util

import java.util.concurrent.CompletableFuture
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

suspend fun <T> CompletableFuture<T>.await(): T {
    return suspendCoroutine { continuation ->
        whenComplete { result: T?, exception: Throwable? ->
            if (exception == null) {
                @Suppress("UNCHECKED_CAST")
                continuation.resume(result as T)
            } else {
                // Rethrows the exception's cause when one exists, otherwise the exception itself.
                continuation.resumeWithException(exception.cause ?: exception)
            }
        }
    }
}
