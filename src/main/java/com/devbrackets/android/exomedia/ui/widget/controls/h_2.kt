/*
 * Chooses which controls object to build for a context from the system UI mode: television mode
 * yields j_2 and any other mode yields g_2, through the overridable a.
 */
package com.devbrackets.android.exomedia.ui.widget.controls

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

open class h_2() {
    open fun a(context: Context): e_2 {
        return if(b(context)) {
            j_2(context)
        } else g_2(context)
    }

    protected fun b(context: Context): Boolean {
        return (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
}
