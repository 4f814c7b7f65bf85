/*
 * Names object kinds, each with the path segment used in storage keys.
 */
package quarivia.core.objectstore

enum class ObjectType(val path: String) {
    CONTENT("content"),
    DIRECTORY("dir"),
    FILE("file"),
    KEY("key");
}
