/*
 * Renders the emergency card's message input: a text field with a send button, and a row that
 * toggles encryption and shows the chosen recipient. All state lives in three MutableState holders
 * supplied by the caller (message text, encrypted flag, selected contact), which the UI both reads
 * and writes. Sending goes through mesh, either privately to the selected contact's id and public
 * key or publicly. Turning encryption off always clears the selected contact, and every successful
 * send empties the text.
 */
package com.aldazo.proyectoorion.emergency

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldazo.proyectoorion.ui.orionPurple

/**
 * Contenido de la tarjeta Emergency Mode (zona de entrada de mensaje).
 */
internal class EmergencyModeCardContent(
    private val mesh: MeshEmergency,
    private val msgText: MutableState<String>,
    private val encrypted: MutableState<Boolean>,
    private val selContact: MutableState<EmergencyContact?>,
    private val strings: EmergencyStrings,
) {

    /**
     * Reads all three state values while composing, so any change to the text, the flag or the
     * contact redraws the card.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(modifier = Modifier.padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Handler for the keyboard's Send action, remembered per mesh instance, that
                // passes the shared holders to onSendAction.
                val onSend = remember(mesh) { { scope: KeyboardActionScope -> onSendAction(mesh, msgText, encrypted, selContact, scope) } }

                // An edit that would make the text longer than 500 characters is dropped whole, so
                // the previous text stays rather than being truncated. The border is green while
                // encryption is on.
                OutlinedTextField(
                    value = msgText.value,
                    onValueChange = remember { { text: String -> if (text.length <= 500) msgText.value = text } },
                    modifier = Modifier.weight(1f),
                    placeholder = { EmergencyMessagePlaceholder(strings = strings) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = onSend),
                    maxLines = 2,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = if (encrypted.value) Green else orionPurple,
                        unfocusedBorderColor = Color.Gray.copy(alpha = 0.3f)
                    )
                )

                Spacer(modifier = Modifier.width(8.dp))

                // Click handler for the send icon, remembered per mesh instance.
                val onIconClick = remember(mesh) { { onSendClick(mesh, msgText, encrypted, selContact) } }
                // Enabled only for non-blank text that is either unencrypted or has a recipient.
                // For example, encryption on with no contact disables it. onSendClick itself
                // checks only for blank text, so this condition is what enforces the recipient
                // rule on the click path.
                IconButton(
                    onClick = onIconClick,
                    enabled = !msgText.value.isBlank() && (!encrypted.value || selContact.value != null),
                    content = { SendIconContent(msgText = msgText) },
                )
            }

            Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Tapping anywhere on the label row flips encryption. Turning it off also clears
                // the contact, so turning it back on requires choosing a recipient again.
                Row(
                    modifier = Modifier.clickable(onClick = remember { { encrypted.value = !encrypted.value; if (!encrypted.value) selContact.value = null } }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Sets the flag to the checkbox's new value rather than flipping it, and
                    // applies the same contact-clearing rule.
                    Checkbox(
                        checked = encrypted.value,
                        onCheckedChange = remember { { checked: Boolean -> encrypted.value = checked; if (!checked) selContact.value = null } },
                        colors = CheckboxDefaults.colors(checkedColor = Green, uncheckedColor = Color.Gray),
                    )
                    Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(16.dp), tint = if (encrypted.value) Green else Color.Gray)
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(text = strings.encryptedLabel, color = if (encrypted.value) Green else Color.Gray, fontSize = 12.sp)
                }

                // Only while encrypted, the right side shows the chosen contact's chip, or the
                // orange select-recipient prompt when no contact is set.
                if (encrypted.value) {
                    Spacer(modifier = Modifier.weight(1f))
                    if (selContact.value != null) {
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = Green.copy(alpha = 0.2f),
                            content = { SelectedContactChip(strings = strings, selContact = selContact) },
                        )
                    } else {
                        Text(strings.selectRecipient, color = Orange, fontSize = 11.sp)
                    }
                }
            }
        }
    }

    /**
     * The keyboard's Send action fires whatever the button's enabled state, so this method repeats
     * the button's condition before sending.
     */
    private fun onSendAction(
        mesh: MeshEmergency,
        msgText: MutableState<String>,
        encrypted: MutableState<Boolean>,
        selContact: MutableState<EmergencyContact?>,
        scope: KeyboardActionScope,
    ) {
        // Un mensaje marcado como cifrado sin destinatario no se envía en claro
        if (msgText.value.isNotBlank() && (!encrypted.value || selContact.value != null)) {
            // Encrypted with a contact goes to sendPrivate with that contact's id and publicKey.
            // Unencrypted text goes to sendPublic.
            if (encrypted.value && selContact.value != null) mesh.sendPrivate(msgText.value, selContact.value!!.id, selContact.value!!.publicKey)
            else mesh.sendPublic(msgText.value)
            // Emptying the text after a send blanks the field, which also disables the send button
            // until new text is typed.
            msgText.value = ""
        }
    }

    private fun onSendClick(
        mesh: MeshEmergency,
        msgText: MutableState<String>,
        encrypted: MutableState<Boolean>,
        selContact: MutableState<EmergencyContact?>,
    ) {
        // Checks only for blank text; the recipient requirement comes from the IconButton's
        // enabled condition.
        if (msgText.value.isNotBlank()) {
            if (encrypted.value && selContact.value != null) mesh.sendPrivate(msgText.value, selContact.value!!.id, selContact.value!!.publicKey)
            else mesh.sendPublic(msgText.value)
            msgText.value = ""
        }
    }
}
