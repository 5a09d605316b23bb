/*
 * On submit, the trimmed feedback text is checked. A mailto intent then carries the app's label in
 * the subject and, in the body, the text followed by the trimmed contact; the user's mail app does
 * the sending.
 */
package com.ixravo.module_decibel.feedback

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.elmemex.base_library.WebViewActivity
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.utils.toast
import com.ixravo.module_decibel.R
import kotlinx.android.synthetic.main.activity_send_feedback.*

/**
 * 意见反馈: the text and the contact go by mail to the company's address.
 */
class SendFeedbackActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_send_feedback

    override fun initView() {
        setContentText("意见反馈")
    }

    override fun initListener() {
        submit.setOnClickListener {
            val text = feedbackContent.text.toString().trim()
            // Blank or whitespace-only feedback stops here with a toast; the contact field may be
            // empty.
            if (text.isEmpty()) {
                toast("请输入反馈内容")
                return@setOnClickListener
            }
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${WebViewActivity.email}"))
                .putExtra(Intent.EXTRA_SUBJECT, "${applicationInfo.loadLabel(packageManager)} 意见反馈")
                .putExtra(Intent.EXTRA_TEXT, "$text\n\n联系方式：${contact.text.toString().trim()}")
            // When no app handles mailto, startActivity throws, and a toast is shown instead of a
            // crash.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                toast("未找到邮件应用")
            }
        }
    }
}
