/*
 * Small helpers for dialogs, the code timer and the keyboard. TimerTick writes a countdown into a
 * TextView. DismissClickListener closes a dialog and then runs one callback, and each subclass
 * only binds that callback to one method of a DialogDismissListener, DialogConfirmationListener or
 * RequestListener. ShowKeyboardRunnable focuses a field and asks for the soft keyboard.
 */
package com.app.bestride

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.CountDownTimer
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.app.bestride.api.RequestCode
import com.app.bestride.api.RequestListener
import com.app.bestride.listeners.DialogConfirmationListener
import com.app.bestride.listeners.DialogDismissListener

/**
 * Counts down into `textView` as mm:ss; `total` is the whole countdown, of which `millisInFuture`
 * is left. The text is cleared at the end, which is what lets VerifyCodeActivity resend the code.
 */
class TimerTick(
    private val textView: TextView,
    private val total: Long,
    private val millisInFuture: Long,
    interval: Long
) : CountDownTimer(millisInFuture, interval) {
    override fun onTick(millisUntilFinished: Long) {
        // The +999 rounds up to whole seconds. For a fresh timer (total equal to millisInFuture)
        // with 59400 ms left this gives 60, shown as "01:00", and the last partial second shows
        // "00:01" rather than "00:00".
        val seconds = (total - millisInFuture + millisUntilFinished + 999) / 1000
        textView.text = String.format("%02d:%02d", seconds / 60, seconds % 60)
    }

    override fun onFinish() {
        textView.text = ""
    }
}

/** A dialog button: closes the dialog, then tells whoever opened it. */
open class DismissClickListener(private val dialog: Dialog, private val then: () -> Unit) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // The dialog is closed before the callback runs, so a callback that opens another dialog
        // or leaves the screen does so with this one already gone.
        dialog.dismiss()
        then()
    }
}

class TitleDescClickListener(dialog: Dialog, okeyClick: DialogDismissListener) :
    DismissClickListener(dialog, { okeyClick.dismissDialog() })

class TitleDescRootClickListener(dialog: Dialog, okeyClick: DialogDismissListener) :
    DismissClickListener(dialog, { okeyClick.dismissDialog() })

class OkClickListener(dialog: Dialog, okeyClick: DialogDismissListener) :
    DismissClickListener(dialog, { okeyClick.dismissDialog() })

class CancelClickListener(dialog: Dialog, listener: DialogConfirmationListener) :
    DismissClickListener(dialog, { listener.onCancleClick() })

class ConfirmClickListener(dialog: Dialog, listener: DialogConfirmationListener) :
    DismissClickListener(dialog, { listener.onConfirmClick() })

class CancelWithBitmapClickListener(dialog: Dialog, listener: DialogConfirmationListener) :
    DismissClickListener(dialog, { listener.onCancleClick() })

class ConfirmWithBitmapClickListener(dialog: Dialog, listener: DialogConfirmationListener) :
    DismissClickListener(dialog, { listener.onConfirmClick() })

/**
 * Only closes the dialog; nobody is told.
 */
class IgnoreClickListener(dialog: Dialog) : DismissClickListener(dialog, {})

/** "Register" of the no-searches-left dialog: the caller's confirm (the plans screen). */
class RegisterClickListener(dialog: Dialog, listener: DialogConfirmationListener) :
    DismissClickListener(dialog, { listener.onConfirmClick() })

/** "Share" of the no-searches-left dialog: the caller's cancel, which opens the share chooser. */
class ShareClickListener(dialog: Dialog, listener: DialogConfirmationListener) :
    DismissClickListener(dialog, { listener.onCancleClick() })

/** Retry of the no-connection dialog: each screen's onConnectionError sends its request again. */
class RetryClickListener(
    dialog: Dialog,
    requestListener: RequestListener<Any>?,
    requestCode: RequestCode
) : DismissClickListener(dialog, { requestListener?.onConnectionError(requestCode) })

class ShowKeyboardRunnable(private val mContext: Activity?, private val mEditText: EditText) :
    Runnable {
    override fun run() {
        // Focus comes first, because the input method is shown only for the focused view.
        mEditText.requestFocus()
        // With no activity given, the field's own context supplies the input method service.
        val imm = (mContext ?: mEditText.context)
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT marks this as an implicit request, so the window may not be shown.
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT)
    }
}
