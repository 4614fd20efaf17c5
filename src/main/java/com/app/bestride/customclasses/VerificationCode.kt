/*
 * Draws the code itself. onDraw skips the EditText's own text drawing and paints one underline per
 * cell plus the typed digits. The init block sets the input rules, and onTextChanged reports
 * completeness through the shared listener.
 */
package com.app.bestride.customclasses

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.app.bestride.listeners.OnTextChangeListener

/**
 * The verification-code entry: up to CODE_LENGTH digits, each drawn in its own cell over an
 * underline. Every change tells `listener` whether the code is complete.
 */
class VerificationCode(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    companion object {
        /** The backend sends 4-digit codes. */
        const val CODE_LENGTH = 4
        /**
         * Held in the companion, so all instances share one listener, and whichever screen set it
         * last hears every change.
         */
        var listener: OnTextChangeListener? = null
    }

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        // The filter caps input at CODE_LENGTH, so the length never passes 4 and the completeness
        // check can compare exactly.
        filters = arrayOf(InputFilter.LengthFilter(CODE_LENGTH))
        isCursorVisible = false
        isLongClickable = false
        background = null
        // Underlines are 2 dp thick, for example 6 px at density 3.
        linePaint.strokeWidth = 2 * resources.displayMetrics.density
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        listener?.onTextChange(text?.length == CODE_LENGTH)
    }

    override fun onDraw(canvas: Canvas) {
        val code = text?.toString() ?: ""
        // A 400 px wide view with 20 px padding on each side gives 90 px cells. The gap is then 15
        // px, so each underline runs from 15 to 75 px into its cell.
        val cell = (width - paddingLeft - paddingRight) / CODE_LENGTH.toFloat()
        val gap = cell / 6
        val lineY = height - paddingBottom - linePaint.strokeWidth
        // The baseline sits three stroke widths plus the font's descent above the underline, so
        // descenders clear it.
        val baseline = lineY - linePaint.strokeWidth * 3 - paint.descent()
        paint.color = currentTextColor
        for (i in 0 until CODE_LENGTH) {
            val left = paddingLeft + cell * i
            // The cell of the next digit to type is underlined in the text colour.
            linePaint.color = if (i == code.length && isFocused) currentTextColor else currentHintTextColor
            canvas.drawLine(left + gap, lineY, left + cell - gap, lineY, linePaint)
            if (i < code.length) {
                val x = left + (cell - paint.measureText(code, i, i + 1)) / 2
                canvas.drawText(code, i, i + 1, x, baseline, paint)
            }
        }
    }
}
