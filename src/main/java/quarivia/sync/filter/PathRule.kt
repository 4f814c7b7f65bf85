/*
 * Pairs an include flag with a glob that the default file system compiles once; rules are compared
 * by flag and glob text.
 */
package quarivia.sync.filter

import java.nio.file.FileSystems
import java.nio.file.PathMatcher
import java.nio.file.Paths

/** An ordered filter rule */
class PathRule(val include: Boolean, val pathGlob: String) {
    /**
     * Compiled eagerly, so an invalid glob fails when the rule is constructed.
     */
    private val matcher: PathMatcher = FileSystems.getDefault().getPathMatcher("glob:$pathGlob")

    /**
     * Equality ignores the matcher, since it is derived from the glob.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PathRule

        if (include != other.include) return false
        if (pathGlob != other.pathGlob) return false

        return true
    }

    override fun hashCode(): Int {
        var result = include.hashCode()
        result = 31 * result + pathGlob.hashCode()
        return result
    }

    fun matches(path: String) = matcher.matches(Paths.get(path))
}
