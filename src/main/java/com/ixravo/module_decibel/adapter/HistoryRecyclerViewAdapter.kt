/*
 * Shows saved sound-level measurements as list rows and, when adView is set, one extra row after
 * them that holds the ad view. Entries live in a private LinkedList, so the newest can be put at
 * the top, and changes go through insert, modification, removed and removedAll, each of which
 * sends the matching notify call. modification and removed find their target by dateTime. Row taps
 * go to clickProcessing: the decibelView area calls onPlay and the rest of the row calls
 * onModification.
 */
package com.ixravo.module_decibel.adapter

import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.ixravo.module_decibel.R
import com.ixravo.module_decibel.custom.DecibelInfo
import com.elmemex.base_library.baseclass.BaseViewHolder

import java.text.DateFormat
import java.text.NumberFormat
import java.util.LinkedList

class HistoryRecyclerViewAdapter(decibelInfo: List<DecibelInfo>) : RecyclerView.Adapter<BaseViewHolder>() {
    /**
     * A copy of the given list, so later changes to the caller's list do not reach the adapter;
     * LinkedList provides addFirst for insert.
     */
    private val decibelInfoData = LinkedList(decibelInfo)
    /**
     * Always shows exactly one decimal, e.g. 45 becomes 45.0 and 45.67 becomes 45.7, with the
     * locale's separator.
     */
    private val numberFormat = NumberFormat.getInstance().apply {
        maximumFractionDigits = 1
        minimumFractionDigits = 1
    }
    private val dateFormat = DateFormat.getInstance()
    /**
     * When non-null, the adapter adds one row after all entries and places this view in it.
     */
    var adView: FrameLayout? = null

    interface OnClickProcessing {
        fun onPlay(decibelInfo: DecibelInfo)
        fun onModification(decibelInfo: DecibelInfo)
    }

    var clickProcessing: OnClickProcessing? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // getItemViewType returns AD_VIEW_TYPE only for positions past the data, so every other
        // row inflates item_history.
        return if (viewType != AD_VIEW_TYPE) {
            val item = LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
            BaseViewHolder(item)
        } else {
            FrameLayout(parent.context).run {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                adView?.let { ad ->
                    // Detach the ad view from any previous container before reusing it
                    (ad.parent as? ViewGroup)?.removeAllViews()
                    // 300dp turned into pixels for this screen, e.g. a density of 2.0 gives 600px.
                    val width = parent.context.resources.displayMetrics.let { dm ->
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300f, dm)
                    }.toInt()
                    ad.layoutParams = FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL)
                    addView(ad)
                }
                BaseViewHolder(this)
            }
        }
    }

    /**
     * With 3 entries and an ad the count is 4, and the ad sits at position 3.
     */
    override fun getItemCount() = decibelInfoData.size + (if (adView == null) 0 else 1)

    override fun getItemViewType(position: Int): Int {
        return if (position >= decibelInfoData.size) {
            AD_VIEW_TYPE
        } else {
            // Data rows get the default type 0, which differs from AD_VIEW_TYPE (-1).
            super.getItemViewType(position)
        }
    }

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        // The ad row needs no binding because its content is added in onCreateViewHolder.
        if (position >= decibelInfoData.size) {
            return
        }
        val decibelInfo = decibelInfoData[position]
        viewHolder.setText(R.id.currentDecibel, decibelInfo.remark)
        viewHolder.setText(R.id.decibelDes, decibelInfo.des)
        viewHolder.setText(R.id.realTimeDate, dateFormat.format(decibelInfo.dateTime))
        viewHolder.setText(R.id.maxDecibelValue, numberFormat.format(decibelInfo.maxDecibel))
        viewHolder.setText(R.id.minDecibelValue, numberFormat.format(decibelInfo.minDecibel))
        viewHolder.setText(R.id.averageDecibelValue, numberFormat.format(decibelInfo.avgDecibel))
        // Rounds milliseconds to the nearest second with integer division: 2499 gives 2s and 2500
        // gives 3s.
        viewHolder.setText(R.id.decibelCountTime, "${(decibelInfo.duration + 500) / 1000}s")
        // Tapping decibelView plays the entry, and tapping anywhere else on the row asks to modify
        // it.
        viewHolder.getView<View>(R.id.decibelView).setOnClickListener {
            clickProcessing?.onPlay(decibelInfo)
        }
        viewHolder.itemView.setOnClickListener {
            clickProcessing?.onModification(decibelInfo)
        }
    }

    /**
     * The newest entry goes to position 0, the top of the list.
     */
    fun insert(decibelInfo: DecibelInfo) {
        decibelInfoData.addFirst(decibelInfo)
        notifyItemInserted(0)
    }

    fun modification(decibelInfo: DecibelInfo) {
        // dateTime serves as the entry's identity, and the first match is used; if nothing
        // matches, the list stays as it is.
        val beAmended = decibelInfoData.find {
            it.dateTime == decibelInfo.dateTime
        } ?: return
        val position = decibelInfoData.indexOf(beAmended)
        decibelInfoData[position] = decibelInfo
        notifyItemChanged(position)
    }

    fun removed(decibelInfo: DecibelInfo) {
        val beRemoved = decibelInfoData.find {
            it.dateTime == decibelInfo.dateTime
        } ?: return
        val position = decibelInfoData.indexOf(beRemoved)
        decibelInfoData.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * The ad row stays, because getItemCount still counts it after the data is cleared.
     */
    fun removedAll() {
        decibelInfoData.clear()
        notifyDataSetChanged()
    }

    companion object {
        private const val AD_VIEW_TYPE = -1
    }

}
