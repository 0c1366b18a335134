// Stand-in for Anko's toast helper (org.jetbrains.anko): a short Toast of a string resource.
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast

fun Context.toast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
