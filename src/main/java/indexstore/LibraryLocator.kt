package indexstore

import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds

class LibraryLocator(
    private val runner: ProcessRunner,
    private val osName: String = System.getProperty("os.name"),
    private val pathVariable: String = System.getenv("PATH") ?: "",
) {
    fun findLibraryFile(): Path? {
        // For example, swift at /usr/bin/swift leads to /usr/lib/libIndexStore.so; null when that
        // file is missing.
        val swiftPath = findSwiftExecutable() ?: return null
        val libraryName = if (isMac()) "libIndexStore.dylib" else "libIndexStore.so"
        // The library is looked up in the lib directory beside the directory holding swift.
        return swiftPath.parent?.parent?.resolve("lib")?.resolve(libraryName)
            ?.takeIf { Files.isRegularFile(it) }
    }

    fun findSwiftExecutable(): Path? {
        if (isMac()) {
            val spec = ProcessSpec(listOf("xcrun", "--find", "swift"))
            // A failed, throwing or timed-out xcrun run (20 seconds) yields null rather than an
            // error.
            val result = runCatching { ProcessExecutor.run(runner, spec, 20.seconds) }.getOrNull() ?: return null
            val found = result.output.trim()
            return if (result.ok && found.isNotEmpty()) Path.of(found) else null
        }
        // PATH entries are split on ':' and blank ones are skipped; the first executable swift
        // wins.
        val probed = pathVariable.split(':')
            .asSequence()
            .filter { it.isNotBlank() }
            .map { Path.of(it, "swift") }
            .firstOrNull { Files.isExecutable(it) }
            ?: return null
        // Resolve symlinks so the library lookup starts from the real executable,
        // not wherever the symlink sits.
        return runCatching { probed.toRealPath() }.getOrNull()
    }

    /**
     * Case-insensitive substring match, so "Mac OS X" counts as macOS.
     */
    private fun isMac(): Boolean = osName.lowercase().contains("mac")
}
