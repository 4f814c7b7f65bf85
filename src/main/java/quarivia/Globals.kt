/*
 * Computes two flags once, at load: whether JUnit is on the current call stack, and debug mode,
 * which a test run also turns on.
 */
package quarivia

/**
 * Only the stack of the thread that first loads this file is checked, so the result depends on
 * which thread touches it first.
 */
private val unitTestRun: Boolean = Thread.currentThread().stackTrace.any {
    it.className.startsWith("org.junit.")
}

private val debugFlag: Boolean = System.getenv("QUARIVIA_DEBUG") == "true"

fun isUnitTest() = unitTestRun

fun isDebugMode() = debugFlag || unitTestRun
