/*
 * Names two failure kinds a metadata put can report.
 */
package quarivia.core.space.backend.api

enum class PutMetadataError {
    OUTDATED_ROOT,
    CONCURRENT_MODIFICATION,
}
