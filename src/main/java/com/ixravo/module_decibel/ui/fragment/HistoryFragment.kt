/*
 * Lists stored decibel records in a RecyclerView and keeps that list in step with the database
 * manager. The fragment registers as the manager's change listener in initView and unregisters in
 * onDestroy. Inserts, deletes and clear-all reported by the manager are passed to the adapter,
 * while a remark edit updates the adapter directly and then the database. A row's play action
 * opens PlayRecordingActivity with that record, and its modify action opens a bottom sheet for
 * editing the remark, deleting or cancelling.
 */
package com.ixravo.module_decibel.ui.fragment

import android.app.AlertDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixravo.module_decibel.R
import com.ixravo.module_decibel.adapter.HistoryRecyclerViewAdapter
import com.ixravo.module_decibel.custom.DecibelInfo
import com.ixravo.module_decibel.dao.DecibelDBManager
import com.ixravo.module_decibel.ui.activity.PlayRecordingActivity
import com.elmemex.ad.manager.AdController
import com.elmemex.base_library.baseclass.BaseFragment
import com.google.android.material.bottomsheet.BottomSheetDialog

class HistoryFragment : BaseFragment(), DecibelDBManager.DecibelDBChangeListener {

    // 数据库管理类
    private val dbManager = DecibelDBManager.getInstance()
    /**
     * Assigned in initView; initListener and the listener callbacks use it, so initView must run
     * before them.
     */
    private lateinit var historyAdapter: HistoryRecyclerViewAdapter
    /**
     * Stays null if initView returns early because the fragment has no activity or context, hence
     * the safe calls here and in onDestroy.
     */
    private var adController: AdController? = null
    override fun getLayoutId() = R.layout.fragment_history

    override fun initView() {
        // Rows are shown in the reverse of the order getAllDecibel returns.
        val list = dbManager.getAllDecibel().reversed()
        historyAdapter = HistoryRecyclerViewAdapter(list)
        requireView().findViewById<RecyclerView>(R.id.historyRecyclerView).adapter = historyAdapter
        requireView().findViewById<RecyclerView>(R.id.historyRecyclerView).layoutManager =
            LinearLayoutManager(context)

        // 添加数据库监听
        dbManager.addDecibelDBChangeListener(this)

        // The listener is registered before these early returns, so it stays attached even when no
        // ad controller is built.
        adController = AdController.Builder(
            activity ?: return,
            "test_record_page"
        )
            .setContainer(FrameLayout(context ?: return).apply {
                // The same FrameLayout is both the ad container and the adapter's adView.
                historyAdapter.adView = this
            })
            .setBannerContainer(requireView().findViewById(R.id.bannerAd))
            .create()
        adController?.show()
    }

    override fun initListener() {
        requireView().findViewById<ImageView>(R.id.cleanAll).setOnClickListener {
            // Confirming only clears the database; the list empties when the manager calls
            // onDeleteAll. The negative button just closes the dialog.
            AlertDialog.Builder(context).setMessage("是否要全部清空？")
                .setPositiveButton("是") { _, _ ->
                    dbManager.deleteAll()
                }
                .setNegativeButton("否") { _, _ ->

                }.show()
        }

        historyAdapter.clickProcessing = object : HistoryRecyclerViewAdapter.OnClickProcessing {
            override fun onPlay(decibelInfo: DecibelInfo) {
                // When the fragment has no context, the click does nothing.
                startActivity(
                    Intent(context ?: return, PlayRecordingActivity::class.java).apply {
                        putExtra(PlayRecordingActivity.DECIBEL_INFO, decibelInfo)
                    })
            }

            override fun onModification(decibelInfo: DecibelInfo) {
                val root = LayoutInflater.from(context)
                    .inflate(R.layout.dialog_modification_decibel, null)
                val bottomSheetDialog = BottomSheetDialog(context ?: return)
                bottomSheetDialog.setContentView(root)
                bottomSheetDialog.show()

                root.findViewById<View>(R.id.modificationRemarks).setOnClickListener {
                    val remarkRoot = LayoutInflater.from(context)
                        .inflate(R.layout.dialog_modification_remark, null)

                    val dialog = AlertDialog.Builder(context).setView(remarkRoot).show()
                    remarkRoot.findViewById<View>(R.id.confirm).setOnClickListener {
                        val remarks = remarkRoot.findViewById<EditText>(R.id.editText).text?.toString()
                        // Empty or null input leaves both the adapter and the database unchanged,
                        // but the dialog still closes.
                        if (!remarks.isNullOrEmpty()) {
                            // The adapter gets a copy carrying the new remark, because onChange
                            // does nothing. The database call receives the original record.
                            historyAdapter.modification(
                                decibelInfo.copy(
                                    remark = remarks
                                )
                            )
                            dbManager.modificationRemarks(remarks, decibelInfo)
                        }
                        dialog.dismiss()
                    }
                    // The bottom sheet closes as soon as the remark dialog opens, not when confirm
                    // is pressed.
                    bottomSheetDialog.dismiss()
                }

                root.findViewById<View>(R.id.deleteRecord).setOnClickListener {
                    // The row is not removed here; it leaves the list only when the manager calls
                    // onDelete.
                    dbManager.delete(decibelInfo)
                    bottomSheetDialog.dismiss()
                }

                root.findViewById<View>(R.id.cancel).setOnClickListener {
                    bottomSheetDialog.dismiss()
                }

            }

        }
    }

    override fun onDestroy() {
        dbManager.removeDecibelDBChangeListener(this)
        adController?.destroy()
        super.onDestroy()
    }

    override fun onInsert(decibelInfo: DecibelInfo) {
        historyAdapter.insert(decibelInfo)
    }

    override fun onChange(decibelInfo: DecibelInfo) {

    }

    override fun onDelete(decibelInfo: DecibelInfo) {
        historyAdapter.removed(decibelInfo)
    }

    override fun onDeleteAll() {
        historyAdapter.removedAll()
    }
}
