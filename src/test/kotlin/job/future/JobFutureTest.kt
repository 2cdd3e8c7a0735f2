/*
 * Checks that JobFuture, a future tied to a coroutine Job, takes its value from complete and its
 * cancellation and failure from the Job it wraps.
 */
package job.future

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.ExecutionException

class JobFutureTest {
    @Test
    fun completesWithTheValueGiven() {
        val job = Job()
        val future = JobFuture<String>(job)
        // The value is set before the job completes, and get still returns it once the job is
        // done.
        future.complete("done")
        job.complete()
        assertEquals("done", future.get())
    }

    @Test
    fun cancelsWithTheJob() {
        val job = Job()
        val future = JobFuture<String>(job)
        job.cancel()
        assertTrue(future.isCancelled)
    }

    @Test
    fun failsWithTheJobsFailureUnwrappedOnce() {
        val job = CompletableDeferred<Unit>()
        val future = JobFuture<String>(job)
        val cause = IllegalStateException("broken")
        // The job fails with a RuntimeException wrapping the cause; get throws ExecutionException
        // whose cause is the inner exception, so exactly one layer of wrapping is removed.
        job.completeExceptionally(RuntimeException(cause))
        val thrown = assertThrows(ExecutionException::class.java) { future.get() }
        assertSame(cause, thrown.cause)
    }
}
