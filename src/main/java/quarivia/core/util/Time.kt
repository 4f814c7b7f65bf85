/*
 * Clock helpers, plus a gigabytes-to-bytes conversion done in Long so that gigabytes(4) gives
 * 4,294,967,296 without Int overflow.
 */
package quarivia.core.util

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

fun nowUtc(): Instant = Clock.System.now()

fun millisNowUtc(): Long = nowUtc().toEpochMilliseconds()

fun gigabytes(n: Int): Long = n * 1024L * 1024L * 1024L
