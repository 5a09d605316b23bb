package com.elmemex.base_library.baseclass

import android.os.Bundle
import android.view.MenuItem
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity

/**
 * Sets the layout, then lets the screen bind its views and listeners. Screens with an action bar
 * get their title through setContentText and a back arrow that closes them.
 */
abstract class BaseActivity : AppCompatActivity() {

    abstract fun getLayoutId(): Int

    abstract fun initView()

    abstract fun initListener()

    open fun isActionBar(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        supportActionBar?.apply {
            if (isActionBar()) {
                show()
                setDisplayHomeAsUpEnabled(true)
            } else {
                hide()
            }
        }
        initView()
        initListener()
    }

    fun setContentText(text: String) {
        title = text
    }

    fun setContentText(@StringRes resId: Int) {
        setTitle(resId)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
