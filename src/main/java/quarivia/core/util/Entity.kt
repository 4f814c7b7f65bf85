/*
 * Something identified by an integer ID.
 */
package quarivia.core.util

interface Entity {
    val id: Int
}
