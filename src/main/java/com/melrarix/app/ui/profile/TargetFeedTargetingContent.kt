/*
 * Parses the stored targeting string into one text field per TargetFeedTargetingType and lets the
 * user edit each field as comma-separated text. On Save, the string is rebuilt from the fields and
 * written back to appSettingsStore.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer

/**
 * Default targeting for new publications, per type a comma-separated list of values. It is kept on
 * the device as "TYPE=a,b;TYPE2=c".
 */
@Composable
internal fun TargetFeedTargetingContent(container: AppContainer, onShowNotice: (String) -> Unit) {
    val store = container.appSettingsStore
    // Parsed once and kept across recompositions. Each part needs a type before '='; a part
    // without '=' gets an empty type and is dropped. Values are trimmed and empties removed, so
    // TYPE=a, ,b gives a and b. A repeated type keeps its last part.
    val stored = remember {
        store.targetFeedDefaultTargetingRaw.split(';').mapNotNull { part ->
            val type = part.substringBefore('=', "").trim()
            if (type.isEmpty()) null else TargetFeedTargetingItem(type, part.substringAfter('=').split(',').map { it.trim() }.filter { it.isNotEmpty() })
        }.associateBy { it.type }
    }
    // Types missing from the stored string start with an empty field. Stored types that are not
    // TargetFeedTargetingType entries get no field.
    val fields = remember { TargetFeedTargetingType.entries.associateWith { mutableStateOf(stored[it.rawValue]?.summary().orEmpty()) } }
    TargetFeedTargetingType.entries.forEach { type ->
        val field = fields.getValue(type)
        OutlinedTextField(
            value = field.value,
            onValueChange = { field.value = it },
            label = { Text(type.title()) },
            placeholder = ComposableSingletonsProfileAccountSecurityScreens.valuesPlaceholder,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).testTag("targeting_${type.rawValue}"),
        )
    }
    // Types whose field holds no values are left out, and stored types without a field are not
    // written back. A field of " a, ,b " is saved as TYPE=a,b.
    Button(
        onClick = {
            val items = TargetFeedTargetingType.entries.map { type ->
                TargetFeedTargetingItem(type.rawValue, fields.getValue(type).value.split(',').map { it.trim() }.filter { it.isNotEmpty() })
            }.filter { it.values.isNotEmpty() }
            store.updateTargetFeedDefaultTargetingRaw(items.joinToString(";") { "${it.type}=${it.values.joinToString(",")}" })
            onShowNotice(t("Таргетинг сохранён.", "Targeting saved."))
        },
        modifier = Modifier.padding(16.dp).testTag("targeting_save"),
    ) { Text(t("Сохранить", "Save")) }
}
