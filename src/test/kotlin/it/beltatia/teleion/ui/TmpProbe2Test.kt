package it.beltatia.teleion.ui

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.beltatia.teleion.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TmpProbe2Test {
    init { androidx.test.espresso.IdlingPolicies.setMasterPolicyTimeout(8, java.util.concurrent.TimeUnit.SECONDS) }
    @get:Rule val rule = createEmptyComposeRule()
    private fun show(c: @Composable () -> Unit) {
        val i = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra(MainActivity.EXTRA_RELAY_URL, "ws://127.0.0.2:9/ws")
        ActivityScenario.launch<MainActivity>(i).onActivity { it.setContent { c() } }
    }
    @Test fun fieldPlain() {
        show { val v = remember { mutableStateOf("") }; OutlinedTextField(v.value, { v.value = it }, label = { Text("Lbl") }) }
        rule.onNodeWithText("Lbl").assertExists()
    }
    @Test fun fieldInDialog() {
        show { val v = remember { mutableStateOf("") }; AlertDialog({}, confirmButton = {}, text = { OutlinedTextField(v.value, { v.value = it }, label = { Text("Lbl") }) }) }
        rule.onNodeWithText("Lbl").assertExists()
    }
    @Test fun fieldInDialogNoAdvance() {
        show { val v = remember { mutableStateOf("") }; AlertDialog({}, confirmButton = {}, text = { OutlinedTextField(v.value, { v.value = it }, label = { Text("Lbl") }) }) }
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Lbl").assertExists()
    }
    @Test fun basicFieldInDialog() {
        show { val v = remember { mutableStateOf("") }; AlertDialog({}, confirmButton = {}, text = { androidx.compose.foundation.text.BasicTextField(v.value, { v.value = it }); Text("Lbl") }) }
        rule.onNodeWithText("Lbl").assertExists()
    }
    @Test fun textInDialog() {
        show { AlertDialog({}, confirmButton = {}, text = { Text("Lbl") }) }
        rule.onNodeWithText("Lbl").assertExists()
    }
}
