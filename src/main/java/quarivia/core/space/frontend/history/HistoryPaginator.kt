/*
 * Serves fixed-size pages of history records from a loader that is pulled only when needed.
 * Fetched records are cached in order and reused by later calls, and a null from the loader stops
 * all further loading. loadAllToList walks pages from zero through getRecords.
 */
package quarivia.core.space.frontend.history

import kotlin.math.min
import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.history.model.HistoryRecord

class HistoryPaginator(val pageSize: Int, private val loadNext: suspend () -> List<HistoryRecord<*>>?) {

  private val log = PicologLogger.create("quarivia.core.space.metadata.history.HistoryPaginator")
  private val history = mutableListOf<HistoryRecord<*>>()
  private var completelyLoaded = false

  suspend fun getRecords(page: Int): List<HistoryRecord<*>> {
    log.debug("Getting records for page $page")
    val startIndex = page * pageSize
    val endIndex = startIndex + pageSize

    // A null result from loadNext marks the end of the history
    while (!completelyLoaded && endIndex >= history.size) {
      val newRecords = loadNext.invoke()
      if (newRecords != null) {
        history.addAll(newRecords)
      } else {
        log.debug("History loaded completely")
        completelyLoaded = true
      }
    }

    return if (startIndex < history.size) {
      // The slice is copied so that later appends to the cache do not show through it.
      history.subList(startIndex, min(endIndex, history.size)).toList()
    } else {
      emptyList()
    }
  }

  suspend fun loadAllToList(): List<HistoryRecord<*>> {
    val history = mutableListOf<HistoryRecord<*>>()
    var page = 0
    var records: List<HistoryRecord<*>>
    do {
      records = getRecords(page++)
      history.addAll(records)
    } while (records.size == pageSize)
    return history.toList()
  }

}
