/*
 * Decides whether a path is included by scanning ordered rules, where the last matching rule wins
 * and an unmatched path is excluded. Directories are checked against an extended rule list, so the
 * parent directories of included globs are reached.
 */
package quarivia.sync.filter

/** A general path filter */
class PathFilterEngine(private val fileRules: List<PathRule>) : PathFilter {
    private val dirRules = mutableListOf<PathRule>().let { directoryRules ->
        fileRules.forEach { fileRule ->
            if (fileRule.include) {
                // Prepend each single directory rule
                fileRule.pathGlob.split("/").forEachIndexed { index, _ ->
                    val dirPathGlob = fileRule.pathGlob.split("/").subList(0, index).joinToString("/")
                    directoryRules.add(PathRule(include = true, pathGlob = dirPathGlob))
                }
            }
            directoryRules.add(fileRule)
        }
        directoryRules.toList()
    }

    override fun isFileIncluded(path: String) = evaluateRules(fileRules, path)
    override fun isDirectoryIncluded(path: String) = evaluateRules(dirRules, path)

    /**
     * Later matches overwrite earlier ones, e.g. rules [+*, -*.log] exclude "x.log".
     */
    private fun evaluateRules(rules: List<PathRule>, path: String): Boolean {
        var include = false
        rules.forEach {
            if (it.matches(path)) {
                include = it.include
            }
        }
        return include
    }
}
