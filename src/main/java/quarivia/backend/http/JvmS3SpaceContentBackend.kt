/*
 * Moves a space's file content between callers and S3, using per-space temporary credentials from
 * awsCredentialsService. Downloads are written to a temp file first and returned as a flow of
 * chunks that deletes the file when collection ends. Uploads write the incoming flow to a temp
 * file and then put it in the upload bucket. Each operation builds a fresh S3 client through s3()
 * and closes it afterwards. Status codes 403 and 404 are read as "no such content" instead of
 * errors.
 */
package quarivia.backend.http

import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials
import software.amazon.awssdk.core.async.AsyncResponseTransformer
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3AsyncClient
import software.amazon.awssdk.services.s3.model.GetObjectRequest
import software.amazon.awssdk.services.s3.model.HeadObjectRequest
import software.amazon.awssdk.services.s3.model.PutObjectRequest
import software.amazon.awssdk.services.s3.model.S3Exception
import quarivia.backend.aws.AwsCredentialsService
import quarivia.core.logging.PicologLogger
import quarivia.core.objectstore.ObjectLocator
import quarivia.core.space.content.SpaceContentBackend
import quarivia.core.space.model.FileMetadata
import quarivia.core.user.backend.api.S3AccessCredentials
import quarivia.util.TempFile
import quarivia.util.await

class JvmS3SpaceContentBackend(
    private val awsCredentialsService: AwsCredentialsService
) : SpaceContentBackend {
    private val log = PicologLogger.create("quarivia.backend.http.JvmS3SpaceContentBackend")

    /**
     * Created once per instance, when it is constructed; every download's temp file goes into this
     * directory.
     */
    private val tempDir = Files.createTempDirectory("quarivia")

    private val objectLocator = ObjectLocator()

    // One HTTP client for all S3 clients; each S3 client is closed after its call
    private val asyncHttpClient by lazy { NettyNioAsyncHttpClient.create() }

    override suspend fun downloadContentOrNull(spaceId: Int, file: FileMetadata, chunkSize: Int): Flow<ByteArray>? {
        log.debug("Downloading content spaceId: $spaceId, contentHash: ${file.contentHash}, keyId: ${file.keyId}")
        val s3Credentials = awsCredentialsService.getS3AccessCredentials(spaceId)
        val bucket = s3Credentials.dataBucketName
        val key = objectLocator.getContentKey(spaceId, file)

        // A random suffix keeps concurrent downloads from writing to the same path; collisions are
        // not checked.
        val downloadPath = tempDir.resolve("download-${Random.nextLong()}")
        try {
            // The download is awaited before the flow is built, so S3 errors are raised here and
            // caught below, not during collection.
            s3(spaceId).use {
                it.getObject(
                    GetObjectRequest.builder().bucket(bucket).key(key).build(),
                    AsyncResponseTransformer.toFile(downloadPath)
                ).await()
            }

            // Streams the downloaded temp file in chunks and removes it afterwards
            return flow {
                try {
                    Files.newInputStream(downloadPath).use { inp ->
                        while (true) {
                            // A read may return fewer than chunkSize bytes, so each chunk is
                            // trimmed to num; a 10-byte file read with chunkSize 4 typically gives
                            // chunks of 4, 4 and 2.
                            val b = ByteArray(chunkSize)
                            val num = inp.read(b)
                            if (num == -1) break
                            emit(b.copyOfRange(0, num))
                        }
                    }
                } finally {
                    // Runs when the collector finishes, fails or is cancelled; if the flow is
                    // never collected, the file stays on disk.
                    Files.deleteIfExists(downloadPath)
                }
            }
        } catch (e: S3Exception) {
            log.debug("GetObject for s3://$bucket/$key failed")
            when (e.statusCode()) {
                // Both codes give null, so callers see "absent" either way; any other status is
                // rethrown.
                403, 404 -> return null
                else -> throw e
            }
        }
    }

    override suspend fun uploadContent(spaceId: Int, keyId: Int?, contentHash: String, content: Flow<ByteArray>, progressCallback: (Double) -> Unit) {
        log.debug("Uploading content spaceId: $spaceId, contentHash: $contentHash, keyId: $keyId")
        val s3Credentials = awsCredentialsService.getS3AccessCredentials(spaceId)
        val key = objectLocator.getUploadKey(spaceId, keyId, contentHash)

        val uploadRequest = PutObjectRequest.builder()
            .bucket(s3Credentials.uploadBucketName)
            .key(key)
            .build()

        // The whole content is buffered on disk before the put, so the request is sent from a file
        // of known length.
        TempFile.withTempFileAsync { temp ->
            Files.newOutputStream(temp).use { sink ->
                content.collect {
                    sink.write(it)
                }
            }
            s3(spaceId).use { it.putObject(uploadRequest, temp).await() }
        }

        // Progress is reported only once, as 1.0, after the put completes; no intermediate values
        // are sent.
        progressCallback(1.0)
    }

    override suspend fun isContentUploaded(spaceId: Int, keyId: Int?, contentHash: String): Boolean {
        log.debug("Checking is content uploaded (spaceId: $spaceId, contentHash: $contentHash, keyId: $keyId)")
        val s3Credentials = awsCredentialsService.getS3AccessCredentials(spaceId)
        val key = objectLocator.getUploadKey(spaceId, keyId, contentHash)
        // Uses the same upload key and bucket as uploadContent, so this becomes true after a
        // successful upload.
        return s3(spaceId).use { it.doesObjectExist(s3Credentials.uploadBucketName, key) }
    }

    /**
     * Sends a HEAD request; a 403 or 404 answer means false and other S3 errors propagate.
     */
    private suspend fun S3AsyncClient.doesObjectExist(bucket: String, key: String): Boolean {
        try {
            headObject(HeadObjectRequest.builder().bucket(bucket).key(key).build()).await()
            return true
        } catch (e: S3Exception) {
            when (e.statusCode()) {
                403, 404 -> return false
                else -> throw e
            }
        }
    }

    /**
     * Fetches the credentials once; the provider returns that same snapshot for the client's whole
     * life, in the fixed EU_CENTRAL_1 region.
     */
    internal suspend fun s3(spaceId: Int): S3AsyncClient {
        val assumeRoleResponse = awsCredentialsService.getS3AccessCredentials(spaceId)
        return S3AsyncClient.builder()
            .region(Region.EU_CENTRAL_1)
            .httpClient(asyncHttpClient)
            .credentialsProvider(AwsCredentialsProvider { assumeRoleResponse.credentials.toAwsSessionCredentials() })
            .build()
    }

    private fun S3AccessCredentials.toAwsSessionCredentials(): AwsSessionCredentials {
        return AwsSessionCredentials.create(accessKeyId, secretAccessKey, sessionToken)
    }
}
