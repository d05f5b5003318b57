/*
 * Command-line entry point: finds the native library and exits with status 1 if none is found,
 * then writes the SCIP file and prints its counts.
 */
package com.altatix.indexstore

import indexstore.LibraryLocator
import indexstore.ProcessRunner
import java.nio.file.Path
import kotlin.system.exitProcess

// Writes a SCIP index of the store at args[0], for the sources under args[1], to args[2].
fun main(args: Array<String>) {
    val libraryFile = LibraryLocator(ProcessRunner()).findLibraryFile()
    if (libraryFile == null) {
        System.err.println("No libIndexStore found beside a swift on PATH")
        exitProcess(1)
    }
    // Destructuring reads only the first three arguments; fewer than three throws
    // IndexOutOfBoundsException.
    val (store, sourceRoot, output) = args.map { Path.of(it) }
    val written = IndexStoreScip.writeIndex(IndexStoreLibrary(libraryFile), store, sourceRoot, output)
    println("${written.documents} documents, ${written.occurrences} occurrences, compiler ${written.compiler}")
}
