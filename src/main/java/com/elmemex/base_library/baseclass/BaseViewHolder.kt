/*
 * A RecyclerView holder that finds its item's child views by id on every call, with a helper that
 * sets a TextView's text.
 */
package com.elmemex.base_library.baseclass

import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun setText(@IdRes id: Int, text: CharSequence?) {
        getView<TextView>(id).text = text
    }

    fun <T : View> getView(@IdRes id: Int): T = itemView.findViewById(id)
}
