/*
 * Turns a salt and password into a hashed String form.
 */
package quarivia.storage.keymanagement

interface PasswordHasher {
    suspend fun hashPassword(
        salt: String,
        password: String
    ): String
}
