/*
 * Creates directory and file metadata for tests that share one salt and are stamped with the
 * current UTC time in milliseconds and with currentCommitId. dir and file read currentCommitId at
 * call time, so callers change it between builds to place items in different commits. file takes
 * its content hash and size from fileInfo.
 */
package quarivia.core.space.frontend.metadata.test

import kotlin.random.Random
import quarivia.core.space.frontend.metadata.assembly.FileAttributes
import quarivia.core.space.frontend.metadata.assembly.FileInformation
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.model.SpaceConfig
import quarivia.core.util.millisNowUtc
import quarivia.hashGenerator

/**
 * Factory for creating metadata items with some extra trinkets that help testing.
 */
class TestMetadataFactory(
    val salt: String = Random.nextInt().toString()
) {

    /**
     * These two configs differ only in versioned.
     */
    val configUnversioned = SpaceConfig(
        versioned = false,
        encrypted = false,
        salt = salt,
    )

    val configVersioned = SpaceConfig(
        versioned = true,
        encrypted = false,
        salt = salt,
    )

    /**
     * Nothing here increments it, and only items built after a change see the new value.
     */
    var currentCommitId = 0

    fun dir(
        name: String = "",
        directories: List<String> = listOf(),
        files: List<String> = listOf(),
        ancestor: String? = null,
        keyId: Int? = null,
        spaceConfig: SpaceConfig? = null,
    ): DirectoryMetadata = DirectoryMetadata(
        salt = salt,
        date = millisNowUtc(),
        directories = directories,
        files = files,
        keyId = keyId,
        name = name,
        ancestor = ancestor,
        spaceConfig = spaceConfig,
        commitId = currentCommitId
    )

    /**
     * The default content adds a random number below 1000, so two default files can end up with
     * the same content hash.
     */
    fun file(
        name: String,
        content: String = "sampleContent" + Random.nextInt(1000),
        ancestor: String? = null,
        keyId: Int? = null,
    ): FileMetadata {
        val info = fileInfo(content)
        // executable and writable stay null because fileInfo gets no executable flag here.
        return FileMetadata(
            salt = salt,
            contentHash = info.contentHash,
            date = millisNowUtc(),
            executable = info.attributes.executable,
            keyId = keyId,
            name = name,
            size = info.attributes.size,
            writable = info.attributes.writable,
            ancestor = ancestor,
            commitId = currentCommitId
        )
    }

    fun fileInfo(content: String, executable: Boolean? = null): FileInformation {
        val hash = hashGenerator.computeHash(content)
        // Size counts UTF-8 bytes, not characters, so "é" gives 2.
        val attributes = FileAttributes(
            lastModifiedTime = millisNowUtc(),
            size = content.encodeToByteArray().size.toLong(),
            executable = executable,
            writable = null
        )
        return FileInformation(hash, attributes)
    }
}
