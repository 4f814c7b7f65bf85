/*
 * Declares the suspend persistence operations for one entity type, plus an overridable verify
 * hook.
 */
package quarivia.core.repository

import quarivia.core.util.Entity

interface CrudRepository<T: Entity> {

    suspend fun loadNextId(): Int

    suspend fun insert(entity: T)

    suspend fun findAll(): List<T>

    suspend fun findWhere(where: QueryParams): List<T>

    suspend fun update(entity: T)

    fun verify(entity: T) {
        // Do nothing. Subrepositories can implement.
    }

    /**
     * Maps each field name to a function that reads that field from an entity.
     */
    val fieldMap: Map<String,(T)-> Any?>

}
