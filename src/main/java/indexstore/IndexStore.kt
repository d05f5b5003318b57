/*
 * Reads a native index store through the Java foreign-memory API and turns its units, dependencies
 * and occurrences into Kotlin objects. A store comes only from Factory.open, and close releases
 * its handle. Each query runs inside its own confined arena that closes when the call returns. A
 * query creates a reader when it needs one, walks the items through visitItems and disposes the
 * reader in a finally block. Native string refs are copied into Kotlin Strings while the arena is
 * still open, so the results stay valid after the call.
 */
package indexstore

import com.altatix.indexstore.IndexOccurrence
import com.altatix.indexstore.IndexRecordRef
import com.altatix.indexstore.IndexStoreLibrary
import com.altatix.indexstore.IndexUnit
import java.lang.foreign.Arena
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.nio.file.Path

/**
 * The constructor is private, so every instance holds a handle that Factory.open has already
 * checked is non-NULL.
 */
class IndexStore private constructor(
    private val library: IndexStoreLibrary,
    private val handle: MemorySegment,
) : AutoCloseable {
    /**
     * Returns an empty list when the store has no units, because the list is filled only from
     * inside the callback.
     */
    fun listUnitNames(): List<String> =
        Arena.ofConfined().use { arena ->
            buildList {
                // The string-ref layout is passed as the item layout, so each unit name arrives in
                // the callback as a segment that readString can decode.
                visitItems(
                    arena,
                    IndexStoreLibrary.stringRefLayout(),
                    { name -> add(readString(name)) },
                    { callback -> library.storeUnitNamesApply().invoke(handle, 0, MemorySegment.NULL, callback) as Boolean },
                )
            }
        }

    fun getUnit(unitName: String): IndexUnit? =
        Arena.ofConfined().use { arena ->
            val unitHandle = invokeWithErrorOut(arena) { errorOut ->
                library.unitReaderCreate().invoke(handle, arena.allocateFrom(unitName), errorOut) as MemorySegment
            } ?: return null
            // The unit handle is disposed in the finally block even when a callback error is
            // rethrown from visitItems.
            try {
                // Dependencies are collected into a list first; the unit's own fields are read
                // afterwards from the same reader handle.
                val records = buildList {
                    visitItems(
                        arena,
                        null,
                        { dependency ->
                            if (library.unitDependencyGetKind().invoke(dependency) as Int == 2) {
                                // Only dependencies whose kind code is 2 become IndexRecordRef
                                // entries; all other dependencies are skipped.
                                add(
                                    IndexRecordRef(
                                        recordName = readString(library.unitDependencyGetName().invoke(arena, dependency) as MemorySegment),
                                        moduleName = readString(library.unitDependencyGetModuleName().invoke(arena, dependency) as MemorySegment),
                                        isSystem = library.unitDependencyIsSystem().invoke(dependency) as Boolean,
                                        filePath = readString(library.unitDependencyGetFilePath().invoke(arena, dependency) as MemorySegment),
                                    ),
                                )
                            }
                        },
                        { callback -> library.unitReaderDependenciesApply().invoke(unitHandle, MemorySegment.NULL, callback) as Boolean },
                    )
                }
                IndexUnit(
                    outputFilePath = readString(library.unitReaderGetOutputFile().invoke(arena, unitHandle) as MemorySegment),
                    isSystem = library.unitReaderIsSystemUnit().invoke(unitHandle) as Boolean,
                    provider = readString(library.unitReaderGetProviderIdentifier().invoke(arena, unitHandle) as MemorySegment),
                    records = records,
                )
            } finally {
                library.unitReaderDispose().invoke(unitHandle)
            }
        }

    // Passes each occurrence in the record to [action]; returns false if the record
    // cannot be opened.
    fun forEachOccurrence(recordName: String, action: (IndexOccurrence) -> Unit): Boolean =
        Arena.ofConfined().use { arena ->
            val recordHandle = invokeWithErrorOut(arena) { errorOut ->
                library.recordReaderCreate().invoke(handle, arena.allocateFrom(recordName), errorOut) as MemorySegment
            } ?: return false
            try {
                // Out-parameters for an occurrence's line and column.
                val locationBuffer = arena.allocate(ValueLayout.JAVA_INT, 2)
                visitItems(
                    arena,
                    null,
                    { occurrence ->
                        val symbol = library.occurrenceGetSymbol().invoke(occurrence) as MemorySegment
                        // Line and column are written through two out-pointers. The second pointer
                        // is a slice that starts 4 bytes in, so the line lands at int index 0 and
                        // the column at index 1.
                        library.occurrenceGetLineCol().invoke(
                            occurrence,
                            locationBuffer,
                            locationBuffer.asSlice(ValueLayout.JAVA_INT.byteSize()),
                        )
                        // The buffer is reused for every occurrence, so line and column are read
                        // right after the call that fills them and before the next item overwrites
                        // them.
                        action(
                            IndexOccurrence(
                                usr = readString(library.symbolGetUsr().invoke(arena, symbol) as MemorySegment),
                                name = readString(library.symbolGetName().invoke(arena, symbol) as MemorySegment),
                                kind = library.symbolGetKind().invoke(symbol) as Int,
                                roles = library.occurrenceGetRoles().invoke(occurrence) as Long,
                                line = locationBuffer.getAtIndex(ValueLayout.JAVA_INT, 0),
                                column = locationBuffer.getAtIndex(ValueLayout.JAVA_INT, 1),
                            ),
                        )
                    },
                    { callback -> library.recordReaderOccurrencesApply().invoke(recordHandle, MemorySegment.NULL, callback) as Boolean },
                )
                // True is reached only when no callback threw. Otherwise visitItems rethrows, the
                // record reader is still disposed, and the exception propagates to the caller.
                true
            } finally {
                library.recordReaderDispose().invoke(recordHandle)
            }
        }

    /**
     * Releases the native store handle. Every unit and record reader is opened and disposed inside
     * its own query, so none of them depends on this handle afterwards.
     */
    override fun close() {
        library.storeDispose().invoke(handle)
    }

    /**
     * The string is copied on the JVM heap, so callers may keep it after the arena closes.
     */
    private fun readString(segment: MemorySegment): String = IndexStoreLibrary.readStringRef(segment)

    // Runs an index-store apply function with a native callback that forwards each item
    // to [onItem]. A throwable from [onItem] stops the iteration and is rethrown afterwards.
    private fun visitItems(
        arena: Arena,
        itemLayout: MemoryLayout?,
        onItem: (MemorySegment) -> Unit,
        applyFunction: (MemorySegment) -> Boolean,
    ) {
        // The throwable is held here instead of thrown inside the callback, so it never leaves the
        // lambda that native code calls.
        var recordedThrowable: Throwable? = null
        applyFunction(
            library.createCallback(arena, itemLayout) { context, item ->
                try {
                    onItem(item)
                    // Returning true tells the apply function to continue with the next item.
                    true
                } catch (t: Throwable) {
                    recordedThrowable = t
                    false
                }
            },
        )
        // The boolean that applyFunction returns is ignored; only a recorded throwable changes the
        // outcome.
        recordedThrowable?.let { throw it }
    }

    // Invokes an index-store C API function that both returns a handle and writes an error
    // through an out-parameter: returns the handle if non-null, otherwise disposes
    // the error (if any) and returns null.
    private fun invokeWithErrorOut(arena: Arena, block: (MemorySegment) -> MemorySegment): MemorySegment? {
        // The out-slot is allocated in the caller's arena and freed when that arena closes.
        val errorOut = arena.allocate(ValueLayout.ADDRESS)
        val result = block(errorOut)
        if (result != MemorySegment.NULL) {
            return result
        }
        // The error pointer is read only after a NULL result.
        val errorHandle = errorOut.get(ValueLayout.ADDRESS, 0L)
        if (errorHandle != MemorySegment.NULL) {
            library.errorDispose().invoke(errorHandle)
        }
        return null
    }

    companion object Factory {
        fun open(library: IndexStoreLibrary, path: Path): IndexStore =
            Arena.ofConfined().use { arena ->
                val errorOut = arena.allocate(ValueLayout.ADDRESS)
                // The path is passed as a NUL-terminated string allocated in this short-lived
                // arena.
                val handle = library.storeCreate().invoke(arena.allocateFrom(path.toString()), errorOut) as MemorySegment
                if (handle == MemorySegment.NULL) {
                    val errorHandle = errorOut.get(ValueLayout.ADDRESS, 0L)
                    // The description pointer comes back as a zero-length segment. It is
                    // reinterpreted to an unbounded size so getString can read up to the
                    // terminating NUL, and it is copied before the error is disposed.
                    val message = if (errorHandle == MemorySegment.NULL) {
                        "unknown"
                    } else {
                        (library.errorGetDescription().invoke(errorHandle) as MemorySegment)
                            .reinterpret(Long.MAX_VALUE)
                            .getString(0)
                    }
                    if (errorHandle != MemorySegment.NULL) {
                        library.errorDispose().invoke(errorHandle)
                    }
                    // A failed open throws, unlike getUnit and forEachOccurrence, which report
                    // failure as null or false.
                    throw IllegalArgumentException("Not an index store at $path: $message")
                }
                IndexStore(library, handle)
            }
    }
}
