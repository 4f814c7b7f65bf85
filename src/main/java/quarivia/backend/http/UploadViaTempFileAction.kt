/*
 * Writes a flow of byte arrays into a temporary file supplied by the caller, then sends that file
 * to S3 using the prepared put request and the client for the given space.
 */
package quarivia.backend.http

import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import software.amazon.awssdk.core.async.AsyncRequestBody
import software.amazon.awssdk.services.s3.model.PutObjectRequest
import software.amazon.awssdk.services.s3.model.PutObjectResponse
import quarivia.util.await
import quarivia.util.writeToFile

// Buffers the content into the given temporary file, then uploads that file to S3.
internal class UploadViaTempFileAction(
    private val content: Flow<ByteArray>,
    private val backend: JvmS3SpaceContentBackend,
    private val spaceId: Int,
    private val putRequest: PutObjectRequest
) : suspend (Path) -> PutObjectResponse {

    override suspend fun invoke(tempFile: Path): PutObjectResponse {
        // The whole flow is collected before the upload starts, so S3 receives a complete file of
        // known length.
        content.writeToFile(tempFile)
        val client = backend.s3(spaceId)
        // await suspends until S3 answers the put request.
        return client.putObject(putRequest, AsyncRequestBody.fromFile(tempFile)).await()
    }
}
