/*
 * Converts an index store into a SCIP index file. writeIndex first walks the units, skipping
 * system units and system records, and groups record names by their path relative to the source
 * root. It then writes one document per path in sorted order, gathering each path's occurrences
 * from all of its records through addOccurrence. The returned Written holds the document count,
 * the occurrence total and the provider of the first non-system unit.
 */
package com.altatix.indexstore

import com.altatix.scip.ScipEncoding
import com.altatix.scip.ScipMetadata
import com.altatix.scip.ScipOccurrence
import indexstore.IndexStore
import indexstore.KindChecker
import indexstore.ScipDocument
import indexstore.ScipWriter
import java.nio.file.Path

object IndexStoreScip {

    data class Written(val documents: Int, val occurrences: Int, val compiler: String)

    fun writeIndex(
        library: IndexStoreLibrary,
        indexPath: Path,
        sourcePath: Path,
        outputPath: Path,
    ): Written = IndexStore.open(library, indexPath).use { store ->
        val roots = buildList {
            // Both the normalized absolute path and the real path are roots, so record paths that
            // resolve through a symlink still match; distinct drops the second when they are
            // equal.
            add(sourcePath.toAbsolutePath().normalize())
            runCatching { sourcePath.toRealPath() }.getOrNull()?.let { add(it) }
        }.distinct()
        var compiler = ""
        /**
         * The sorted map fixes the order in which documents are written, and each set drops a
         * record name that several units list.
         */
        val recordNamesByPath = sortedMapOf<String, MutableSet<String>>()
        for (unitName in store.listUnitNames()) {
            val unit = store.getUnit(unitName) ?: continue
            if (unit.isSystem) continue
            if (compiler.isEmpty()) compiler = unit.provider
            for (reference in unit.records) {
                if (reference.isSystem) continue
                val relative = relativePathUnder(roots, reference.filePath) ?: continue
                recordNamesByPath.getOrPut(relative) { LinkedHashSet() }.add(reference.recordName)
            }
        }
        var totalOccurrences = 0
        ScipWriter.open(
            outputPath,
            ScipMetadata(roots.first().toUri().toString(), "indexstore", compiler),
        ).use { writer ->
            for ((relative, recordNames) in recordNamesByPath) {
                val occurrences = LinkedHashSet<ScipOccurrence>()
                for (recordName in recordNames) {
                    store.forEachOccurrence(recordName) { occurrence ->
                        addOccurrence(occurrences, occurrence)
                    }
                }
                // The sort is stable, so occurrences at the same position keep their insertion
                // order.
                val sorted = occurrences.sortedWith(compareBy({ it.startLine }, { it.startCharacter }))
                totalOccurrences += sorted.size
                writer.write(
                    ScipDocument(
                        relative,
                        languageFor(relative),
                        ScipEncoding.UTF8,
                        sorted,
                    ),
                )
            }
        }
        /**
         * A path whose records yield no occurrences still counts as a written document.
         */
        Written(recordNamesByPath.size, totalOccurrences, compiler)
    }

    /**
     * For example, "run(with:)" becomes "run"; a name without '(' is returned unchanged.
     */
    fun stripSignature(name: String): String = name.substringBefore('(')

    /**
     * Builds a SCIP symbol in the `indexstore` scheme from a USR and a name; the USR is always quoted.
     */
    fun symbolFor(usr: String, name: String): String =
        "indexstore . . . ${backquoteName(usr, alwaysQuote = true)}/${backquoteName(name, alwaysQuote = false)}()."

    private fun backquoteName(name: String, alwaysQuote: Boolean): String {
        // For example, "a b" becomes "`a b`" and "x`y" becomes "`x``y`".
        val needsQuoting = alwaysQuote || !name.all { it.isLetterOrDigit() || it in "_+-\$" }
        return if (needsQuoting) "`" + name.replace("`", "``") + "`" else name
    }

    private fun relativePathUnder(roots: List<Path>, path: String): String? {
        if (path.isEmpty()) return null
        val normalized = Path.of(path).normalize()
        // startsWith compares whole path components, so with root /src, "/src/a/b.swift" gives
        // "a/b.swift" but "/srcx/a.swift" gives null.
        val root = roots.firstOrNull { normalized.startsWith(it) } ?: return null
        return root.relativize(normalized).joinToString("/")
    }

    /**
     * A path with no extension, or an unlisted one, yields an empty language.
     */
    private fun languageFor(path: String): String = when (path.substringAfterLast('.', "")) {
        "swift" -> "swift"
        "cc", "cpp", "cxx", "hpp" -> "cpp"
        "c", "h" -> "c"
        "m" -> "objective-c"
        "mm" -> "objective-cpp"
        else -> ""
    }

    private fun addOccurrence(occurrences: LinkedHashSet<ScipOccurrence>, occurrence: IndexOccurrence) {
        if (!KindChecker.isRelevantKind(occurrence.kind) || occurrence.usr.isBlank()) return
        if ((occurrence.roles and 0x100L) != 0L) return
        // Keep only occurrences that carry one of the low three role bits.
        if ((occurrence.roles and 7L) == 0L) return

        val name = stripSignature(occurrence.name)
        if (name.isEmpty() || occurrence.line < 1 || occurrence.column < 1) return

        occurrences += ScipOccurrence(
            symbolFor(occurrence.usr, name),
            occurrence.line - 1,
            occurrence.column - 1,
            occurrence.line - 1,
            occurrence.column - 1 + name.encodeToByteArray().size,
            // Role bit 0x2 becomes SCIP role 1.
            if ((occurrence.roles and 2L) != 0L) 1 else 0,
        )
    }
}
