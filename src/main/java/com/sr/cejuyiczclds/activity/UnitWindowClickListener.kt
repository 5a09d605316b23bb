/*
 * Click handler that drops the given popup window down from the view that was clicked.
 */
package com.sr.cejuyiczclds.activity

import android.view.View
import android.widget.PopupWindow

class UnitWindowClickListener(private val unitWindow: PopupWindow) : View.OnClickListener {
    override fun onClick(v: View?) {
        unitWindow.showAsDropDown(v)
    }
}
