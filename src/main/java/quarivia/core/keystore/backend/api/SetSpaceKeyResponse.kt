/*
 * Serializable response with no fields, returned for storing a space key.
 */
package quarivia.core.keystore.backend.api

import kotlinx.serialization.Serializable

@Serializable
class SetSpaceKeyResponse
