/*
 * Serializes a SCIP index to a file with protobuf's low-level encoder instead of generated message
 * classes. open writes the metadata field at once, each write appends one document as a repeated
 * field, and close flushes and closes the file. Protobuf merges repeated fields that are appended
 * one by one, so the bytes stay a valid Index after any number of documents.
 */
package indexstore

import com.altatix.scip.ScipEncoding
import com.altatix.scip.ScipMetadata
import com.altatix.scip.ScipOccurrence
import com.google.protobuf.ByteString
import com.google.protobuf.CodedOutputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

data class ScipDocument(
    val relativePath: String,
    val language: String,
    val positionEncoding: ScipEncoding,
    val occurrences: List<ScipOccurrence>,
)

/**
 * Writes one SCIP `Index` as a stream: the metadata (field 1) first, then each document as a
 * field 2, with the field numbers of scip.proto.
 */
class ScipWriter private constructor(private val stream: OutputStream) : AutoCloseable {
    /**
     * Writes are buffered here, so the file gets nothing until the buffer fills or close flushes
     * it.
     */
    private val output = CodedOutputStream.newInstance(stream)

    fun write(document: ScipDocument) {
        output.writeBytes(2, message {
            writeString(1, document.relativePath)
            for (occurrence in document.occurrences) {
                writeBytes(2, message {
                    // Range: startLine, startCharacter, endLine, endCharacter.
                    for (value in listOf(occurrence.startLine, occurrence.startCharacter, occurrence.endLine, occurrence.endCharacter)) {
                        // Each value is its own unpacked field-1 entry; a parser still reads back
                        // one four-element repeated field.
                        writeInt32(1, value)
                    }
                    writeString(2, occurrence.symbol)
                    writeInt32(3, occurrence.symbolRoles)
                })
            }
            writeString(4, document.language)
            writeEnum(6, document.positionEncoding.number)
        })
    }

    override fun close() {
        output.flush()
        stream.close()
    }

    companion object {
        fun open(path: Path, metadata: ScipMetadata): ScipWriter =
            ScipWriter(Files.newOutputStream(path)).apply {
                output.writeBytes(1, message {
                    writeBytes(2, message {
                        writeString(1, metadata.toolName)
                        writeString(2, metadata.toolVersion)
                    })
                    writeString(3, metadata.projectRoot)
                })
            }

        /**
         * Nested fields are encoded into a separate buffer first, because the enclosing writeBytes
         * must prefix the exact byte length that a length-delimited field needs.
         */
        private fun message(fields: CodedOutputStream.() -> Unit): ByteString =
            ByteString.newOutput().also { bytes ->
                CodedOutputStream.newInstance(bytes).apply(fields).flush()
            }.toByteString()
    }
}
