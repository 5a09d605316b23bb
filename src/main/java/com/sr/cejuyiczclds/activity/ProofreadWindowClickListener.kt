/*
 * Shows the supplied popup window as a dropdown anchored to whichever view was clicked.
 */
package com.sr.cejuyiczclds.activity

import android.view.View
import android.widget.PopupWindow

class ProofreadWindowClickListener(private val proofreadWindow: PopupWindow) : View.OnClickListener {

    override fun onClick(v: View?) {
        proofreadWindow.showAsDropDown(v)
    }
}
