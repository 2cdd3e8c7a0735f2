package job.future

import androidx.work.impl.utils.futures.d_2
import f5.a_2
import o8.o1_2
import java.util.concurrent.CancellationException

class JobFuture<R> internal constructor(
    private val job: o1_2,
    private val future: d_2<R> = d_2.t()
) : a_2<R> by future {

    fun complete(value: R) {
        future.p(value)
    }

    init {
        job.R { exception: Throwable? ->
            if (exception == null) {
                // A job that ends without an exception must find the future already done, or
                // require throws.
                require(future.isDone)
            } else if (exception is CancellationException) {
                future.cancel(true)
            } else {
                // Unwraps one level of cause before failing the future.
                future.q(exception.cause ?: exception)
            }
        }
    }
}
