/*
 * Holds an account's spaces; dummy() returns an account with one fixed space.
 */
package quarivia.client.ui.state

import quarivia.core.space.backend.api.Space

class AccountState(val spaces: List<Space>) {

    companion object {
        fun dummy(): AccountState = AccountState(
            listOf(Space( 123, 4711, false, true, "123456acbdef", 0))
        )
    }
}
