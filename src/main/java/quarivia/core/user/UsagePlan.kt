/*
 * Plans with a numeric ID and their limits. getById throws NoSuchElementException for an ID no
 * entry has, such as 1.
 */
package quarivia.core.user

import quarivia.core.space.model.SpaceLimits

enum class UsagePlan(val id: Int, val limits: UsageLimits) {
    UNLIMITED(0, UsageLimits(SpaceLimits(Long.MAX_VALUE, true), Long.MAX_VALUE, null, true));

    companion object {
        fun getById(id: Int): UsagePlan = entries.first { it.id == id }
    }
}
