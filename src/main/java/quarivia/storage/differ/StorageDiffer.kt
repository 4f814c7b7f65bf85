package quarivia.storage.differ

import kotlinx.coroutines.runBlocking
import org.slf4j.LoggerFactory
import quarivia.core.space.frontend.SpaceTransaction
import quarivia.core.space.model.DirectoryMetadata

class StorageDiffer {
    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * The returned sequence is lazy, so tx is read only while it is iterated and must still be
     * usable then.
     */
    fun computeDiff(tx: SpaceTransaction, fromDir: DirectoryMetadata, toDir: DirectoryMetadata): Sequence<StorageFileChange> {
        log.debug("Computing changes from directory ${fromDir.hash} to ${toDir.hash}")
        // The root task gets an empty prefix, so files directly in the root come out as bare
        // names.
        val taskQueue = mutableListOf(Task(fromDir, toDir, ""))
        // Each step yields the changes of one task and appends its follow-up tasks; returning null
        // when the queue is empty ends the sequence.
        return generateSequence {
            if(taskQueue.isNotEmpty()) {
                // runBlocking lets a suspend computation drive this plain, non-suspending
                // generator, blocking the iterating thread for each step.
                val result = runBlocking(block = NextTaskComputation(this, tx, taskQueue))

                taskQueue.addAll(result.second)
                result.first
            } else {
                null
            }
        }.flatMap { it.asSequence() }
    }

    internal suspend fun computeNext(tx: SpaceTransaction, task: Task): Pair<List<StorageFileChange>, List<Task>> {
        check(task.toDir.name == task.fromDir.name) { "Old and new directories should have the same name but was '${task.toDir.name}' and '${task.fromDir.name}'" }

        val changes = mutableListOf<StorageFileChange>()
        val tasks = mutableListOf<Task>()
        val oldSubDirs = task.fromDir.directories.map { tx.getDirectory(it) }
        val newSubDirs = task.toDir.directories.map { tx.getDirectory(it) }

        //Check each old dir against each new dir to see if they are updated or deleted.
        oldSubDirs.forEach { oldSubDir ->
            val newSubDir = newSubDirs.firstOrNull { newDir -> newDir.name == oldSubDir.name }

            when {
                //If the new directory is null, that means the old directory was deleted, so use an empty directory as the "to" directory
                newSubDir == null -> tasks.add(Task(oldSubDir,
                            DirectoryMetadata(
                                    tx.rootDirectory.spaceConfig!!.salt,
                                    0,
                                    emptyList(),
                                    emptyList(),
                                    0,
                                    oldSubDir.name,
                                    null,
                                    commitId = tx.rootDirectory.commitId + 1
                            ),
                            task.pathPrefix + oldSubDir.name + "/"))

                //If the old and new directory hashes match, there are no changes in that sub-tree, so do nothing.
                oldSubDir.hash == newSubDir.hash -> {}

                //Otherwise, add the directories to the task list so they can have their own check
                else -> tasks.add(Task(oldSubDir, newSubDir, task.pathPrefix + newSubDir.name + "/"))
            }
        }

        //Find any new directories that don't have a corresponding old directory, and mark them as a new directory by giving them a blank "from" directory
        newSubDirs.filter { newSubDir ->
            oldSubDirs.none { it.name == newSubDir.name }
        }.forEach { newSubDir ->
            tasks.add(Task(
                    DirectoryMetadata(
                            tx.rootDirectory.spaceConfig!!.salt,
                            0,
                            emptyList(),
                            emptyList(),
                            0,
                            newSubDir.name,
                            null,
                            commitId = tx.rootDirectory.commitId + 1
                    ),
                    newSubDir,
                    task.pathPrefix + newSubDir.name + "/"))
        }

        //Find changes to the files in this directory
        //Check for any new files compared to the "to" directory
        (task.toDir.files - task.fromDir.files).forEach { newFile ->
            val file = tx.getFile(newFile)
            // For example, prefix "a/b/" and name "x.txt" give "a/b/x.txt".
            val path = task.pathPrefix + file.name
            changes.add(StorageFileChange(path, false))
        }

        //Check for any deleted files compared to the "from" directory
        (task.fromDir.files - task.toDir.files).forEach { deletedFile ->
            val file = tx.getFile(deletedFile)
            val path = task.pathPrefix + file.name
            //Skip paths that already have a recorded change.
            if(changes.none { it.path == path }) {
                changes.add(StorageFileChange(path, true))
            }
        }

        return changes to tasks
    }

    /**
     * pathPrefix is empty at the root and otherwise ends with "/".
     */
    data class Task(val fromDir: DirectoryMetadata, val toDir: DirectoryMetadata, val pathPrefix: String)
}
