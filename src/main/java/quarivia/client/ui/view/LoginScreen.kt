package quarivia.client.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import quarivia.client.ui.action.LoginAction
import quarivia.client.ui.common.H1
import quarivia.client.ui.state.dispatcher.Dispatcher

@Composable
fun LoginScreen(dispatcher: Dispatcher) {
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<Exception?>(null) }
    // The launched logins are cancelled when the screen leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        H1("Login")
        // the key filters keep tab characters out of the fields
        TextField(
            email.value, { email.value = it },
            Modifier.onPreviewKeyEvent(EmailTabKeyFilter),
            label = { Text("Email address") }, singleLine = true
        )
        TextField(
            password.value, { password.value = it },
            Modifier.onPreviewKeyEvent(PasswordTabKeyFilter),
            label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        Button(onClick = {
            coroutineScope.launch {
                try {
                    // Clear the previous error first, so an old message is not shown during a
                    // retry.
                    error.value = null
                    // The dispatcher runs the login off the UI thread, and its failure lands in
                    // the catch below.
                    dispatcher.dispatch(LoginAction(email.value, password.value))
                } catch (e: Exception) {
                    error.value = e
                }
            }
        }) {
            Text("Login")
        }
        error.value?.let {
            // Falls back to the exception itself when it has no message.
            Text("Login failed: ${it.message ?: it}", color = MaterialTheme.colors.error)
        }
    }
}
