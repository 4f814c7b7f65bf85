/*
 * Exception whose optional details become its message; null leaves the message unset.
 */
package quarivia.core.space

class MissingMetadataException(details: String? = null) : Exception(details)
