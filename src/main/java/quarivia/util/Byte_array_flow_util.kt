/*
 * Streams an InputStream as a flow of byte-array chunks, and writes such a flow to a file chunk by
 * chunk.
 */
package quarivia.util

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

fun InputStream.toByteArrayFlow(chunkSize: Int = 1048576): Flow<ByteArray> = flow {
    use {
        while (true) {
            val bytes = readNBytes(chunkSize)
            // readNBytes returns an empty array only at end of stream, so a short final chunk is
            // still emitted.
            if (bytes.isEmpty()) break
            else emit(bytes)
        }
    }
}

suspend fun Flow<ByteArray>.writeToFile(path: Path) {
    Files.newOutputStream(path).use { out ->
        collect { chunk ->
            out.write(chunk)
        }
    }
}
