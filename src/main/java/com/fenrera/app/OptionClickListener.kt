/*
 * Passes a click on one option view to MainActivity.onOptionClick, together with the clicked view
 * and every value captured when this listener was built.
 */
package com.fenrera.app

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout

class OptionClickListener(
    private val text: String,
    private val builder: StringBuilder,
    private val views: Array<View>,
    private val index: Int,
    private val activity: MainActivity,
    private val count: Int,
    private val label: String,
    private val dialog: Dialog,
    private val layout: LinearLayout
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onOptionClick(text, builder, views, index, activity, count, label, dialog, layout, view)
    }
}
