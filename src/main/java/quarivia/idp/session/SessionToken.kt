package quarivia.idp.session

import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import quarivia.core.user.UsageLimits
import quarivia.core.user.UsagePlan
import quarivia.core.util.Base64
import quarivia.idp.authorizer.FullAccessAuthorizer

/**
 * Represents a security token of an authenticated session ("logged in user").
 *
 * @param jwtToken JWT token received from the IDP
 */
class SessionToken(val jwtToken: String) {
    /**
     * Claims from the body of the ID Token (JWT)
     *
     * @see getJwtPayloadClaims
     */
    private val claims: Map<String, String> = getJwtPayloadClaims(jwtToken)

    // True if the "mfa" claim is "true"
    val mfa: Boolean = (claims["mfa"]!! == "true")

    // Friendly display name (eg: "John")
    val name: String? = claims["name"]

    // First name (eg: "John")
    val firstName: String = claims["firstName"] ?: name!!

    // Last name (eg: "Adams")
    val lastName: String = claims["lastName"] ?: name!!

    // Security token to authorize access to services during this session
    val authorizer = FullAccessAuthorizer()

    // Expiration date/time in seconds from January 1, 1970 UTC
    val expiration: Long = claims["exp"]!!.toLong()

    // Active subscription plan ID
    val planId: Int = claims["plan"]!!.toInt()

    // Usage limits for this plan
    val limits: UsageLimits = UsagePlan.getById(planId).limits

    /**
     * Returns true if the current session will expire soon (in less than 300 seconds)
     */
    fun isRefreshNeeded(): Boolean {
        // Threshold to automatically initiate session refresh shortly before it expires
        val bufferTimeSeconds = 300
        // Negative once the token has expired.
        val secondsToExpiration = expiration - Clock.System.now().epochSeconds
        // Example: exp 1000 and now 800 leave 200 seconds, under 300, so a refresh is due.
        return secondsToExpiration < bufferTimeSeconds
    }

    companion object {
        /**
         * Decodes the JWT token payload (body) of type "$header.$body.$signature".
         * @param idToken Base64 encoded security token.
         */
        fun getJwtPayloadClaims(idToken: String) : Map<String, String> {
            // Destructuring needs at least three dot-separated parts; fewer throw, and extra parts
            // are ignored.
            val (_, token, _) = idToken.split(".") // JWT is in the format "xxxxx.yyyyy.zzzzz"
            // The middle segment is decoded to UTF-8 JSON text.
            val jsonPayload = Base64.decodeFromBase64(token).decodeToString()
            // Each claim becomes its primitive content; numbers keep their digits so exp and plan
            // parse later, while array or object claims fail the cast.
            return (Json.parseToJsonElement(jsonPayload) as JsonObject)
                .map { it.key to (Json.parseToJsonElement(it.value.toString())
                    as JsonPrimitive).content
                }.toMap()
        }
    }
}
