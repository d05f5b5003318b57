/*
 * Plain SCIP model types that ScipWriter serializes: index metadata, one occurrence with its range
 * and role bits, and the position encoding with its wire number.
 */
package com.altatix.scip

// The SCIP position encodings, by their scip.proto numbers.
enum class ScipEncoding(val number: Int) { UTF8(1) }

data class ScipMetadata(val projectRoot: String, val toolName: String, val toolVersion: String)

data class ScipOccurrence(
    val symbol: String,
    val startLine: Int,
    val startCharacter: Int,
    val endLine: Int,
    val endCharacter: Int,
    val symbolRoles: Int,
)
