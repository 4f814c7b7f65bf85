package quarivia.sync.filter

/** A parser for selection descriptions */
object SelectionParser {
    /**
     * An empty part, e.g. one produced by a trailing comma, has no first character and throws.
     */
    fun parseSelection(selection: String): List<PathRule> {
        return selection.split(",").map { part ->
            when (part.firstOrNull()) {
                '+' -> PathRule(include = true, pathGlob = part.substring(1))
                '-' -> PathRule(include = false, pathGlob = part.substring(1))
                else -> throw IllegalStateException("Missing action for part '$part'")
            }
        }
    }

    fun stringifySelection(rules: List<PathRule>): String {
        return rules.map { rule ->
            "${if (rule.include) "+" else "-"}${rule.pathGlob}"
        }.joinToString(",")
    }
}
