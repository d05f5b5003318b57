/*
 * Tests IndexStore and IndexStoreScip end to end against the libIndexStore.so under stubs/lib,
 * which reads a store laid out as tab-separated text files. Each test builds a store in a
 * temporary directory, opens it, and checks units, dependencies, occurrences and error paths. The
 * SCIP output is decoded with UnknownFieldSet, so no generated SCIP classes are needed.
 */
package com.altatix.indexstore

import com.google.protobuf.UnknownFieldSet
import indexstore.IndexStore
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

// Runs through the stand-in libIndexStore that the build compiles from stubs/indexstore.c.
class IndexStoreTest {
    /**
     * The path is relative, so tests must run with the project directory as the working directory.
     */
    private val library = IndexStoreLibrary(Path.of("stubs/lib/libIndexStore.so"))

    @TempDir
    lateinit var temp: Path

    // Writes each "folder/name" file of the stand-in's text format under the store.
    private fun store(vararg files: Pair<String, String>): Path = temp.resolve("store").also { store ->
        for ((name, text) in files) {
            Files.createDirectories(store.resolve(name).parent)
            Files.writeString(store.resolve(name), text)
        }
    }

    @Test
    fun `reads units, their record dependencies and occurrences`() {
        val path = store(
            "units/b" to "swiftlang-6\t0\t/out/b.o\n2\t0\trecA\t/src/a.swift\tMain\n3\t0\t\t/src/a.swift\t\n2\t1\trecB\t/sdk/x.h\tDarwin\n",
            "units/a" to "clang\t1\t/out/a.o\n",
            "units/.hidden" to "",
            "records/recA" to "12\t0x2\t3\t5\ts:main.f\tf(x:)\n16\t36\t7\t1\tc:m\tm\n",
        )
        IndexStore.open(library, path).use { store ->
            assertEquals(listOf("a", "b"), store.listUnitNames())
            val expected = IndexUnit(
                "/out/b.o",
                false,
                "swiftlang-6",
                listOf(IndexRecordRef("recA", "Main", false, "/src/a.swift"), IndexRecordRef("recB", "Darwin", true, "/sdk/x.h")),
            )
            // The kind-3 dependency line is absent from the expected records, and the hidden file
            // is absent from the names above.
            assertEquals(expected, store.getUnit("b"))
            val occurrences = mutableListOf<IndexOccurrence>()
            assertTrue(store.forEachOccurrence("recA") { occurrences += it })
            assertEquals(
                listOf(IndexOccurrence("s:main.f", "f(x:)", 12, 2, 3, 5), IndexOccurrence("c:m", "m", 16, 36, 7, 1)),
                occurrences,
            )
        }
    }

    @Test
    fun `missing units and records, failing actions and non-stores`() {
        IndexStore.open(library, store("units/u" to "p\t0\t\n", "records/r" to "12\t2\t1\t1\tu\tn\n")).use { store ->
            assertNull(store.getUnit("missing"))
            assertFalse(store.forEachOccurrence("missing") {})
            // An exception thrown by the action inside the native iteration reaches the caller
            // with its type and message intact.
            val thrown = assertThrows<IllegalStateException> { store.forEachOccurrence("r") { error("stop") } }
            assertEquals("stop", thrown.message)
        }
        val empty = Files.createDirectories(temp.resolve("empty"))
        // A directory without a store layout is rejected, and the message names the path.
        val thrown = assertThrows<IllegalArgumentException> { IndexStore.open(library, empty) }
        assertTrue(thrown.message!!.contains(empty.toString()))
    }

    @Test
    fun `writes the source root's records as SCIP documents`() {
        val source = Files.createDirectories(temp.resolve("src"))
        // Records r3 (in a system unit), sys (a system dependency) and far (outside the source
        // root) get occurrences but must produce no document; the kind-3 line names no record.
        val store = store(
            "units/0sdk" to "sdkc\t1\t\n2\t0\tr3\t$source/e.swift\t\n",
            "units/app" to "swiftlang-6\t0\t/out/app.o\n2\t0\tr1\t$source/b.swift\t\n2\t0\tr2\t$source/a.swift\t\n" +
                "2\t1\tsys\t$source/c.swift\t\n2\t0\tfar\t/elsewhere/d.swift\t\n3\t0\t\t$source/a.swift\t\n",
            "records/r1" to "22\t1\t2\t3\tc:B\tinit\n",
            "records/r2" to "12\t0x2\t3\t6\ts:a\tgo(to:)\n16\t4\t1\t1\ts:m\tm\n13\t4\t4\t1\ts:v\tv\n" +
                "12\t0x104\t5\t1\ts:i\ti\n12\t8\t6\t1\ts:r\tr\n12\t2\t3\t6\ts:a\tgo(to:)\n",
        )
        for (record in listOf("r3", "sys", "far")) Files.writeString(store.resolve("records/$record"), "12\t2\t1\t1\ts:x\tx\n")
        val output = temp.resolve("out.scip")

        assertEquals(IndexStoreScip.Written(2, 3, "swiftlang-6"), IndexStoreScip.writeIndex(library, store, source, output))

        val index = UnknownFieldSet.parseFrom(Files.readAllBytes(output))
        val metadata = index.message(1)
        assertEquals(listOf("indexstore", "swiftlang-6"), listOf(metadata.message(2).string(1), metadata.message(2).string(2)))
        // Path.toUri gives the existing source directory a trailing slash.
        assertEquals(source.toUri().toString(), metadata.string(3))
        val documents = index.getField(2).lengthDelimitedList.map { bytes ->
            val document = UnknownFieldSet.parseFrom(bytes)
            val occurrences = document.getField(2).lengthDelimitedList.map { UnknownFieldSet.parseFrom(it) }.map {
                "${it.string(2)} ${it.getField(1).varintList} ${it.getField(3).varintList}"
            }
            listOf(document.string(1), document.string(4), document.getField(6).varintList, occurrences)
        }
        assertEquals(
            listOf(
                listOf("a.swift", "swift", listOf(1L), listOf("indexstore . . . `s:m`/m(). [0, 0, 0, 1] [0]", "indexstore . . . `s:a`/go(). [2, 5, 2, 7] [1]")),
                listOf("b.swift", "swift", listOf(1L), listOf("indexstore . . . `c:B`/init(). [1, 2, 1, 6] [0]")),
            ),
            documents,
        )
    }

    /**
     * single() fails the test when the field is missing or repeated.
     */
    private fun UnknownFieldSet.string(field: Int) = getField(field).lengthDelimitedList.single().toStringUtf8()

    private fun UnknownFieldSet.message(field: Int) = UnknownFieldSet.parseFrom(getField(field).lengthDelimitedList.single())
}
