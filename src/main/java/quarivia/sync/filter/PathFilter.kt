package quarivia.sync.filter

/** Knows which paths are included and which are not */
interface PathFilter {
    fun isFileIncluded(path: String): Boolean
    fun isDirectoryIncluded(path: String): Boolean
}
