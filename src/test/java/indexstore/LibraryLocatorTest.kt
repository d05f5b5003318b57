/*
 * Checks LibraryLocator with a test PATH whose first entry, stubs/bin, holds swift and xcrun. On
 * Linux the library is found relative to swift, and a PATH without them gives null. On macOS swift
 * is found, but no dylib is.
 */
package indexstore

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.nio.file.Path

// Surefire puts stubs/bin, the stand-in swift and xcrun, first on the tests' PATH.
class LibraryLocatorTest {
    @Test
    fun `finds the library beside swift on PATH, or through xcrun on macOS`() {
        val runner = ProcessRunner()
        assertEquals(Path.of("stubs/lib/libIndexStore.so").toRealPath(), LibraryLocator(runner, "Linux").findLibraryFile())
        assertNull(LibraryLocator(runner, "Linux", "/usr/bin:/bin").findLibraryFile())
        val mac = LibraryLocator(runner, "Mac OS X")
        assertEquals(Path.of("stubs/bin/swift").toAbsolutePath(), mac.findSwiftExecutable())
        // No libIndexStore.dylib stands beside the stand-in.
        assertNull(mac.findLibraryFile())
    }
}
