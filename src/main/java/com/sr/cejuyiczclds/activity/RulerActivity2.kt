package com.sr.cejuyiczclds.activity

import com.elmemex.base_library.baseclass.BaseActivity
import com.sr.cejuyiczclds.R

/** Screen ruler; the drawing and the touch reading are in RulerView. */
class RulerActivity2 : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_ruler_cjy

    override fun initView() = setContentText(R.string.tools_ruler)

    override fun initListener() {}
}
