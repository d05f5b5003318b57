/*
 * Binds a native index-store library through the Java foreign function API. Each accessor looks up
 * one C symbol and keeps its downcall handle, cached by name. Functions whose C result is a
 * string-ref struct return it by value, so their handles take a SegmentAllocator first and the
 * result segment is decoded with readStringRef. createCallback turns a Kotlin lambda into an
 * upcall stub for the apply-style functions, which call it once per item.
 */
package com.altatix.indexstore

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_BOOLEAN
import java.lang.foreign.ValueLayout.JAVA_BYTE
import java.lang.foreign.ValueLayout.JAVA_INT
import java.lang.foreign.ValueLayout.JAVA_LONG
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Binds libIndexStore's C API from the library file at [path]; each member returns the downcall
 * handle of one C function, looked up once. A function returning a string ref takes the
 * SegmentAllocator first.
 */
class IndexStoreLibrary(path: Path) {
    private val linker = Linker.nativeLinker()
    /**
     * Loaded into the global arena, which is never closed, so the library stays mapped and every
     * handle built from it stays valid for the whole process.
     */
    private val lookup = SymbolLookup.libraryLookup(path, Arena.global())
    /**
     * Two threads asking for the same symbol at once may both link it, but getOrPut on a
     * ConcurrentMap stores only the first handle, and later calls get that one.
     */
    private val handles = ConcurrentHashMap<String, MethodHandle>()

    fun storeCreate() = function("indexstore_store_create", ADDRESS, ADDRESS, ADDRESS)
    fun storeDispose() = function("indexstore_store_dispose", null, ADDRESS)
    fun storeUnitNamesApply() = function("indexstore_store_units_apply_f", JAVA_BOOLEAN, ADDRESS, JAVA_INT, ADDRESS, ADDRESS)
    fun unitReaderCreate() = function("indexstore_unit_reader_create", ADDRESS, ADDRESS, ADDRESS, ADDRESS)
    fun unitReaderDispose() = function("indexstore_unit_reader_dispose", null, ADDRESS)
    fun unitReaderDependenciesApply() = function("indexstore_unit_reader_dependencies_apply_f", JAVA_BOOLEAN, ADDRESS, ADDRESS, ADDRESS)
    fun unitReaderGetOutputFile() = function("indexstore_unit_reader_get_output_file", STRING_REF, ADDRESS)
    fun unitReaderIsSystemUnit() = function("indexstore_unit_reader_is_system_unit", JAVA_BOOLEAN, ADDRESS)
    fun unitReaderGetProviderIdentifier() = function("indexstore_unit_reader_get_provider_identifier", STRING_REF, ADDRESS)
    fun unitDependencyGetKind() = function("indexstore_unit_dependency_get_kind", JAVA_INT, ADDRESS)
    fun unitDependencyIsSystem() = function("indexstore_unit_dependency_is_system", JAVA_BOOLEAN, ADDRESS)
    fun unitDependencyGetName() = function("indexstore_unit_dependency_get_name", STRING_REF, ADDRESS)
    fun unitDependencyGetModuleName() = function("indexstore_unit_dependency_get_modulename", STRING_REF, ADDRESS)
    fun unitDependencyGetFilePath() = function("indexstore_unit_dependency_get_filepath", STRING_REF, ADDRESS)
    fun recordReaderCreate() = function("indexstore_record_reader_create", ADDRESS, ADDRESS, ADDRESS, ADDRESS)
    fun recordReaderDispose() = function("indexstore_record_reader_dispose", null, ADDRESS)
    fun recordReaderOccurrencesApply() = function("indexstore_record_reader_occurrences_apply_f", JAVA_BOOLEAN, ADDRESS, ADDRESS, ADDRESS)
    fun occurrenceGetSymbol() = function("indexstore_occurrence_get_symbol", ADDRESS, ADDRESS)
    fun occurrenceGetRoles() = function("indexstore_occurrence_get_roles", JAVA_LONG, ADDRESS)
    /**
     * Returns nothing, so line and column come back only through the two pointer arguments;
     * callers must pass writable cells.
     */
    fun occurrenceGetLineCol() = function("indexstore_occurrence_get_line_col", null, ADDRESS, ADDRESS, ADDRESS)
    fun symbolGetUsr() = function("indexstore_symbol_get_usr", STRING_REF, ADDRESS)
    fun symbolGetName() = function("indexstore_symbol_get_name", STRING_REF, ADDRESS)
    fun symbolGetKind() = function("indexstore_symbol_get_kind", JAVA_INT, ADDRESS)
    /**
     * Returns a raw address rather than a string ref, so readStringRef does not apply to its
     * result.
     */
    fun errorGetDescription() = function("indexstore_error_get_description", ADDRESS, ADDRESS)
    fun errorDispose() = function("indexstore_error_dispose", null, ADDRESS)

    /**
     * An upcall stub for `bool (*)(void *context, ITEM)`, where ITEM is [itemLayout] passed by value,
     * or a pointer when it is null; it lives as long as [arena].
     */
    fun createCallback(
        arena: Arena,
        itemLayout: MemoryLayout?,
        callback: (context: MemorySegment, item: MemorySegment) -> Boolean,
    ): MemorySegment {
        // Function2.invoke has the erased type (Object, Object)Object. Binding the lambda as its
        // receiver and then asType to (MemorySegment, MemorySegment)boolean casts the arguments
        // and unboxes the Boolean, giving the exact type the upcall descriptor demands.
        val target = MethodHandles.lookup()
            .findVirtual(Function2::class.java, "invoke", MethodType.genericMethodType(2))
            .bindTo(callback)
            .asType(MethodType.methodType(Boolean::class.java, MemorySegment::class.java, MemorySegment::class.java))
        // With a null itemLayout the item arrives as an address. With a struct layout such as
        // stringRefLayout() the struct is passed by value and the lambda gets a segment of that
        // layout. The stub stops being valid when arena closes.
        return linker.upcallStub(target, FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, itemLayout ?: ADDRESS), arena)
    }

    /**
     * A null result builds a void descriptor. lookup.find(...).orElseThrow() throws
     * NoSuchElementException for an absent symbol, so a missing C function fails on the first call
     * of its accessor, not in the constructor.
     */
    private fun function(name: String, result: MemoryLayout?, vararg arguments: MemoryLayout): MethodHandle =
        handles.getOrPut(name) {
            val descriptor = result?.let { FunctionDescriptor.of(it, *arguments) } ?: FunctionDescriptor.ofVoid(*arguments)
            linker.downcallHandle(lookup.find(name).orElseThrow(), descriptor)
        }

    companion object {
        // indexstore_string_ref_t: struct { const char *data; size_t length; }
        private val STRING_REF = MemoryLayout.structLayout(ADDRESS.withName("data"), JAVA_LONG.withName("length"))

        fun stringRefLayout(): MemoryLayout = STRING_REF

        // A ref is not NUL-terminated: exactly `length` bytes are copied as UTF-8.
        fun readStringRef(segment: MemorySegment): String {
            // The length field follows the data pointer, at an offset equal to the address size.
            val length = segment.get(JAVA_LONG, ADDRESS.byteSize())
            if (length == 0L) return ""
            // The data pointer comes back as a zero-length segment, and reinterpret widens it to
            // length bytes before the copy; for example, data at "main" with length 4 gives
            // "main". The early return above keeps an empty ref from being dereferenced.
            return String(segment.get(ADDRESS, 0).reinterpret(length).toArray(JAVA_BYTE), Charsets.UTF_8)
        }
    }
}
