/*
 * Holds fixed build metadata: the commit hash, build timestamp and version string.
 */
package quarivia

import quarivia.core.util.BuildInfo

val buildInfo = BuildInfo(
    gitHash = "fb0d9286",
    buildTimestamp = "2026-10-19T18:03:28Z",
    quariviaVersion = "3.27"
)
