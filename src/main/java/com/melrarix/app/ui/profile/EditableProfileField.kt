/*
 * Four-value enum naming the profile fields treated as editable here.
 */
package com.melrarix.app.ui.profile

internal enum class EditableProfileField {
    Name,
    Username,
    Bio,
    Link,
}
