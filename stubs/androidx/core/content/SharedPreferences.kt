// Stand-in for androidx.core's SharedPreferences.edit { } (core-ktx, an AAR that Maven Central
// does not serve): runs the block on an editor, then applies it.
package androidx.core.content

import android.content.SharedPreferences

/**
 * Always applies; core-ktx's edit also takes a commit flag that commits instead.
 */
inline fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    editor.apply()
}
