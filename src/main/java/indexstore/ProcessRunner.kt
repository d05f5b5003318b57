/*
 * Starts external commands and waits for them with a deadline. ProcessRunner only launches.
 * ProcessExecutor.run reads standard output on a common-pool thread while it waits, then reports
 * the text and whether the exit code was zero.
 */
package indexstore

import com.altatix.process.ProcessSpec
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.time.Duration

// Starts the process for a spec; its standard error goes to this process's.
class ProcessRunner {
    fun start(spec: ProcessSpec): Process =
        ProcessBuilder(spec.command).redirectError(ProcessBuilder.Redirect.INHERIT).start()
}

object ProcessExecutor {
    class Result(val output: String, val ok: Boolean)

    /**
     * Waits at most [timeout]; a process still running then is ended and a TimeoutException thrown.
     */
    fun run(runner: ProcessRunner, spec: ProcessSpec, timeout: Duration): Result {
        val process = runner.start(spec)
        // Standard output is read beside the wait, so a full pipe can't stall the process.
        val output = CompletableFuture.supplyAsync { process.inputStream.readAllBytes().decodeToString() }
        /**
         * On this path the process is killed and the output future is never awaited.
         */
        if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            throw TimeoutException("${spec.command} ran over $timeout")
        }
        /**
         * get() blocks until standard output reaches end of stream; a read failure surfaces as
         * ExecutionException.
         */
        return Result(output.get(), process.exitValue() == 0)
    }
}
