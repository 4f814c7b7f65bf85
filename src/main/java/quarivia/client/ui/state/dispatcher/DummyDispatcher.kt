package quarivia.client.ui.state.dispatcher

import org.slf4j.LoggerFactory
import quarivia.client.ui.action.UiAction
import quarivia.client.ui.state.WorldState

/** Dispatcher for previews: there is no world state, so changes are only logged. */
object DummyDispatcher : Dispatcher {

    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * The updater is never called, so preview state stays as passed in.
     */
    override fun updateState(actionName: String?, updater: (WorldState) -> WorldState) {
        log.info("Preview ignores state update $actionName")
    }

    /**
     * Never throws, so screens never reach their error paths in a preview.
     */
    override suspend fun dispatch(action: UiAction) {
        log.info("Preview ignores action $action")
    }
}
