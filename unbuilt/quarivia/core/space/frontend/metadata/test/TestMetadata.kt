/*
 * Builds two commits from one factory: commit0 holds a single root, and commit1 holds a root over
 * dir1, dir1_1, dir2 and four files. Properties initialize in declaration order, and the init
 * block between them bumps the factory's commit id.
 */
package quarivia.core.space.frontend.metadata.test

import quarivia.core.space.frontend.metadata.assembly.Commit
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.model.SpaceConfig

/**
 * Prepared metadata for testing purposes.
 */
internal class TestMetadata(
    factory: TestMetadataFactory = TestMetadataFactory("123456"),
    val versioned: Boolean,
) {

    val spaceConfig: SpaceConfig =
        SpaceConfig(
            versioned = versioned,
            encrypted = false,
            salt = factory.salt,
        )

    val root0: DirectoryMetadata = factory.dir(spaceConfig = spaceConfig)

    val commit0: Commit = Commit(
        directories = listOf(root0),
        files = listOf()
    )

    /**
     * With a fresh factory, root0 gets commit id 0 and everything declared below gets 1; moving
     * this block shifts those ids.
     */
    init {
        factory.currentCommitId++
    }

    val fileA: FileMetadata = factory.file("a.txt", "aaa")
    val fileB: FileMetadata = factory.file("b.txt", "bbb")
    val fileC: FileMetadata = factory.file("c.txt", "ccc")
    val fileD: FileMetadata = factory.file("d.txt", "ddd")

    /**
     * Children are built before their parents because each parent lists its children's hashes.
     */
    val dir1_1: DirectoryMetadata = factory.dir("dir1_1", files = listOf(fileC.hash))
    val dir1: DirectoryMetadata = factory.dir("dir1", directories = listOf(dir1_1.hash), files = listOf(fileA.hash, fileB.hash))
    val dir2: DirectoryMetadata = factory.dir("dir2", files = listOf(fileD.hash))
    /**
     * root1 names root0 as its ancestor only when versioned is true.
     */
    val root1: DirectoryMetadata = factory.dir(
        directories = listOf(dir1.hash, dir2.hash),
        ancestor = if (versioned) root0.hash else null,
        spaceConfig = spaceConfig,
    )

    val commit1 = Commit(
        directories = listOf(root1, dir1, dir1_1, dir2),
        files = listOf(fileA, fileB, fileC, fileD)
    )
}
