/*
 * Collects ordered name/value pairs and renders them as SQL fragments with quoted snake_case
 * column names and numbered placeholders. values() keeps the same order, so placeholder $n binds
 * to the nth value.
 */
package quarivia.core.repository

import kotlin.reflect.KProperty1

class QueryParams {

    class Param(val name: String, val value: Any?) {
        val sqlName = camelCaseToSnakeCase(name)
    }

    private val params = mutableListOf<Param>()

    fun add(name: String, value: Any?) = apply { params.add(Param(name, value)) }
    fun add(classProperty: KProperty1<*, *>, value: Any?) = apply { params.add(Param(classProperty.name, value)) }

    fun params(): List<Param> {
        return params
    }

    fun values(): List<Any?> {
        return params.map { it.value }
    }

    fun sqlColumnList(): String {
        return params.map { "\"${it.sqlName}\"" }.joinToString(",")
    }

    fun sqlUpdateSet(): String {
        // Placeholders are 1-based, so params a and b give "a"=$1,"b"=$2.
        return params.mapIndexed { index, field ->
            "\"${field.sqlName}\"=\$${index + 1}"
        }.joinToString(",")
    }

    fun sqlWhereCondition(): String {
        return params.mapIndexed { index, field ->
            "\"${field.sqlName}\"=\$${index + 1}"
        }.joinToString(" AND ")
    }

    fun sqlValueRefList(): String {
        // Yields $1 through $n, and an empty list gives an empty string.
        return (0..<params.size).map { index -> "\$${index + 1}" }.joinToString(",")
    }

    companion object {
        /**
         * Puts an underscore before each uppercase character and lowercases it, so createdAt gives
         * created_at; a leading capital yields a leading underscore.
         */
        fun camelCaseToSnakeCase(input: String): String {
            val result = StringBuilder()
            for (char in input) {
                if (char.isUpperCase()) {
                    result.append('_')
                    result.append(char.lowercase())
                } else {
                    result.append(char)
                }
            }
            return result.toString()
        }
    }
}
