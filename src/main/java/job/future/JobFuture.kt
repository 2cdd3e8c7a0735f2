/*
 * Exposes a coroutine Job as a ListenableFuture: results arrive only through complete, while the
 * job's completion handler cancels the future on cancellation or fails it with the unwrapped
 * cause.
 */
package job.future

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

class JobFuture<R> internal constructor(
    private val job: Job,
    private val future: SettableFuture<R> = SettableFuture.create()
) : ListenableFuture<R> by future {

    fun complete(value: R) {
        future.set(value)
    }

    init {
        job.invokeOnCompletion { exception: Throwable? ->
            if (exception == null) {
                // A job that ends normally requires complete to have been called first.
                require(future.isDone)
            } else if (exception is CancellationException) {
                future.cancel(true)
            } else {
                future.setException(exception.cause ?: exception)
            }
        }
    }
}
