/*
 * Replaces every backslash with a forward slash, e.g. a\b becomes a/b.
 */
package quarivia.util

import java.nio.file.Path

fun Path.toPosixString(): String {
    return toString().replace('\\', '/')
}
