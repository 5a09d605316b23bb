/*
 * Hosts three pages (DecibelFragment, HistoryFragment, ToolsFragment) in a ViewPager, with three
 * tab views kept in step with it. A tab click looks up its page by fragment type, and every page
 * change clears all tab selections and selects the one matching the new page. A separate button
 * opens AroundNoiseActivity only when camera and record-audio permissions are both held. Without
 * them it first shows an explanatory dialog and then asks through XXPermissions. Back presses show
 * an exit dialog on every channel but one.
 */
package com.ixravo.module_decibel.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ixravo.module_decibel.R
import com.ixravo.module_decibel.ui.fragment.DecibelFragment
import com.ixravo.module_decibel.ui.fragment.HistoryFragment
import com.ixravo.module_decibel.ui.fragment.ToolsFragment
import com.elmemex.ad.ui.ExitDialog
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.baseclass.BaseFragment
import com.elmemex.base_library.utils.BaseConstant
import com.elmemex.base_library.utils.toast
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import kotlinx.android.synthetic.main.activity_home.*

/**
 * 首页
 */
class HomeActivity: BaseActivity() {

    // The list order sets each page's position. Tab clicks and onPageSelected read the same
    // instances, so the adapter and the tabs agree on which index holds which fragment.
    private val fragments by lazy { listOf<BaseFragment>(DecibelFragment(), HistoryFragment(), ToolsFragment()) }

    override fun getLayoutId() = R.layout.activity_home

    override fun initView() {
        // With this behavior only the page on screen reaches the resumed state, and the other
        // attached pages stop at started.
        viewPagerHome.adapter = object :FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){

            // Hands back the list's own instance for the position, so each page's fragment is
            // built once by the lazy list rather than per call.
            override fun getItem(position: Int): BaseFragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }

        }
        // With only three pages this limit keeps every page attached once created, so switching
        // tabs doesn't tear down page views.
        viewPagerHome.offscreenPageLimit = 3
        // The pager opens on position 0 (DecibelFragment) without calling onPageSelected, so the
        // first tab has to be marked here.
        decibel.isSelected = true

    }

    override fun isActionBar() = false

    override fun initListener() {

        peripheralNoise.setOnClickListener {
            // Both permissions must already be granted to go straight in; if either is missing,
            // the dialog explains why both are needed before any request is made.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED&&
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                startActivity(Intent(this, AroundNoiseActivity::class.java))
            }else {
                android.app.AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("周围噪音功能需要录制声音和打开摄像头查看周围环境，录制声音和打开摄像头查看周围环境分别需要录音机权限和相机权限，是否允许应用申请权限？")
                    .setPositiveButton("允许") { _, _ ->
                        XXPermissions.with(this)
                            .permission(Manifest.permission.CAMERA,
                                Manifest.permission.RECORD_AUDIO
                            )
                            .request(object : OnPermissionCallback{
                                override fun onGranted(permissions: List<String>, all: Boolean) {
                                    // With only one of the two granted, onDenied tells the user.
                                    if (all) startActivity(Intent(this@HomeActivity,AroundNoiseActivity::class.java))
                                }

                                // The never flag (permanently denied) is not checked, so the same
                                // toast appears whether or not the system will ask again.
                                override fun onDenied(
                                    permissions: List<String>,
                                    never: Boolean
                                ) {
                                    this@HomeActivity.toast("使用该功能需要开启相机权限、录音权限")
                                }

                            })
                    }
                    .setNegativeButton("不允许"){_,_ -> }
                    .show()
            }
        }

        // Finds the page by type, then its index, so reordering the list needs no change here; if
        // no such fragment were in the list, the click would do nothing.
        decibel.setOnClickListener {
            val element = fragments.find { it is DecibelFragment }
            element?.let {
                viewPagerHome.setCurrentItem(fragments.indexOf(element), true)
            }
        }

        history.setOnClickListener {
            val element = fragments.find { it is HistoryFragment }
            element?.let {
                viewPagerHome.setCurrentItem(fragments.indexOf(element), true)
            }
        }

        tools.setOnClickListener {
            val element = fragments.find { it is ToolsFragment }
            element?.let {
                viewPagerHome.setCurrentItem(fragments.indexOf(element), true)
            }
        }

        viewPagerHome.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // All three tabs are cleared first so exactly one ends up selected; any other fragment
            // type falls back to the decibel tab.
            override fun onPageSelected(position: Int) {
                decibel.isSelected = false
                history.isSelected = false
                tools.isSelected = false
                when(fragments[position]) {
                    is DecibelFragment -> decibel.isSelected = true
                    is HistoryFragment -> history.isSelected = true
                    is ToolsFragment -> tools.isSelected = true
                    else -> decibel.isSelected = true
                }
            }
        })
    }

    // Only one channel value skips the exit dialog and takes the base back behavior.
    override fun onBackPressed() {
        if (BaseConstant.channel != "_huawei") ExitDialog(this@HomeActivity).show()
        else super.onBackPressed()
    }

}
