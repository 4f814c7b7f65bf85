/*
 * Estimates a space's storage footprint as its content bytes plus a fixed overhead per file and
 * per directory.
 */
package quarivia.core.space.persistence

import quarivia.core.space.backend.api.Space

class StorageUsageCalculator {

    fun getUsedStorage(space: Space): Long {
        return getUsedStorage(space.filesTotal, space.directoriesTotal, space.contentSizeTotal)
    }

    fun getUsedStorage(filesTotal: Int, directoriesTotal: Int, contentSizeTotal: Long): Long {
        val bytesPerDir = 128 * 1024 // 128KiB for each directory
        val bytesPerFile = 64 * 1024 // 64KiB for each file
        // Widening to Long avoids Int overflow; e.g. 10 files and 2 directories add 655360 +
        // 262144 = 917504 bytes.
        val dataOverhead: Long = filesTotal.toLong() * bytesPerFile + directoriesTotal.toLong() * bytesPerDir
        return dataOverhead + contentSizeTotal
    }
}
