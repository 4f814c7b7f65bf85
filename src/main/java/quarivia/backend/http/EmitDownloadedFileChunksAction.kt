/*
 * Streams a file's bytes into a flow collector in fixed-size chunks and deletes the file
 * afterwards, even if reading or emitting fails.
 */
package quarivia.backend.http

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.FlowCollector

// Emits the downloaded file in chunks of chunkSize bytes, then deletes the file.
internal class EmitDownloadedFileChunksAction(
    private val downloadPath: Path,
    private val chunkSize: Int
) : suspend (FlowCollector<ByteArray>) -> Unit {

    override suspend fun invoke(collector: FlowCollector<ByteArray>) {
        try {
            Files.newInputStream(downloadPath).use { fin ->
                while (true) {
                    // readNBytes reads until it has chunkSize bytes or reaches end of stream, so
                    // only the last chunk can be shorter and an empty result means the file is
                    // exhausted.
                    val chunk = fin.readNBytes(chunkSize)
                    if (chunk.isEmpty()) {
                        break
                    }
                    collector.emit(chunk)
                }
            }
        } finally {
            Files.deleteIfExists(downloadPath)
        }
    }
}
