/*
 * Serializable holder pairing a login email and password hash with a key pair.
 */
package quarivia.idp.session

import kotlinx.serialization.Serializable

@Serializable class SerializableLoginCredentials (val email: String, val passwordHash: String, val privateKey: String, val publicKey: String)
