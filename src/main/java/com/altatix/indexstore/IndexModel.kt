/*
 * Plain value types for what is read from an index store: units, the records they depend on, and
 * each record's symbol occurrences.
 */
package com.altatix.indexstore

data class IndexUnit(val outputFilePath: String, val isSystem: Boolean, val provider: String, val records: List<IndexRecordRef>)

data class IndexRecordRef(val recordName: String, val moduleName: String, val isSystem: Boolean, val filePath: String)

data class IndexOccurrence(val usr: String, val name: String, val kind: Int, val roles: Long, val line: Int, val column: Int)
