package quarivia.client.ui.view

import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.ScaffoldState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The navigation icon of the top bar: a menu button that opens the drawer.
 * A class cannot implement a composable function type, so this is a function returning the lambda.
 */
internal fun menuNavigationIcon(
        coroutineScope: CoroutineScope,
        scaffoldState: ScaffoldState
): @Composable () -> Unit = {
    IconButton(onClick = { coroutineScope.launch { scaffoldState.drawerState.open() } }) {
        // drawerState.open suspends through the animation, hence the coroutine. The description
        // labels the button for screen readers.
        Icon(Icons.Default.Menu, "Menu")
    }
}
