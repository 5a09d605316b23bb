/*
 * Shows a blocking consent dialog until the user accepts the user agreement and privacy policy.
 * The result is remembered in SPUtil under a fixed key. showDialog is the only entry point: it
 * runs the caller's action at once if consent is already stored. Otherwise it builds the dialog
 * and wires both buttons before show(). Dialog's onCreate then fills the message with two
 * clickable links that open WebViewActivity.
 */
package com.elmemex.base_library

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.elmemex.base_library.utils.SPUtil

class AgreementDialog private constructor(context: Context) : Dialog(context) {

    /**
     * The layout is inflated in the constructor so the button views exist when showDialog attaches
     * listeners, which happens before show() triggers onCreate.
     */
    init {
        setContentView(R.layout.dialog_agreement)
    }

    companion object {
        private const val AGREEMENT_KEY = "AGREEMENT_KEY"
        /**
         * Runs agreementAction directly when the stored flag reads true. Otherwise it waits for
         * the user: accept stores the flag and then runs the action, while decline finishes the
         * activity, so the action never runs.
         */
        fun showDialog(activity: Activity, agreementAction: () -> Unit) {
            if (SPUtil.getInstance().getBoolean(AGREEMENT_KEY)) {
                agreementAction.invoke()
            } else {
                val dialog = AgreementDialog(activity)
                // Back presses and outside taps cannot close the dialog, so only the two buttons
                // can end it.
                dialog.setCancelable(false)
                dialog.setOnPositiveClick {
                    it.dismiss()
                    // Because the flag is stored before the action runs, a later call skips the
                    // dialog even if this action fails.
                    SPUtil.getInstance().putBoolean(AGREEMENT_KEY, true)
                    agreementAction.invoke()
                }
                dialog.setOnNegativeClick {
                    it.dismiss()
                    activity.finish()
                }
                dialog.show()
            }
        }
    }


    /**
     * Builds the message from the app's label, the two span-marked titles and the linking text, in
     * that order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val label: CharSequence = context.applicationInfo.loadLabel(context.packageManager)
        val userAgreement = SpannableString("《用户服务协议》")
        val privacyPolicy = SpannableString("《隐私政策》")

        // 为第一个字符串添加点击事件监听器
        userAgreement.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // 点击第一个字符串后执行的操作
                WebViewActivity.goToUserAgreement(context)
            }
        }, 0, userAgreement.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // 为第二个字符串添加点击事件监听器
        privacyPolicy.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // 点击第二个字符串后执行的操作
                WebViewActivity.goToPrivacyPolicy(context)
            }
        }, 0, privacyPolicy.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)




        val resultText: SpannableStringBuilder = SpannableStringBuilder()
            .append("尊敬的用户欢迎使用“$label“\n在您使用前请仔细阅读")
            .append(userAgreement)
            .append("和")
            .append(privacyPolicy)
            .append(",包括将严格遵守您同意的各项条款使用您的信息,以便为您提供更好的服务。\n点击“同意”意味着您以阅读并同意。")

        // Without LinkMovementMethod the TextView ignores taps on ClickableSpans, and the links
        // would do nothing.
        this.findViewById<TextView>(R.id.agreementContent).text = resultText
        this.findViewById<TextView>(R.id.agreementContent).movementMethod =
            LinkMovementMethod.getInstance()

    }

    /**
     * Each listener passes this dialog to the callback, so the callback can dismiss it without
     * holding its own reference.
     */
    private fun setOnPositiveClick(unit: (Dialog) -> Unit) {
        findViewById<TextView>(R.id.yes).setOnClickListener {
            unit(this)
        }
    }

    private fun setOnNegativeClick(unit: (Dialog) -> Unit) {
        findViewById<TextView>(R.id.no).setOnClickListener {
            unit(this)
        }
    }

}
