package quarivia.core.space.frontend.metadata.assembly

/**
 * Implementations may throw to reject an action, as the copy actions do for unversioned spaces.
 */
interface AssemblyAction {

    /**
     * Executes the assembly action and possibly applies
     * changes to the metadata of the assembly.
     */
    suspend fun execute(assembly: MetadataAssembly)

}
