/*
 * Every change of position goes through applyProgress, and setProgress also tells the drag
 * listeners. On a down, onInterceptTouchEvent records the start and decides whether this gesture
 * may drag. On a move, startDragIfMoved decides whether a sideways drag begins. onTouchEvent then
 * moves `progress` with the finger and, on release, animates to the nearer end. `moving` brackets
 * each drag or animation between one onDragStart and one onDragEnd.
 */
package com.app.bestride.navigationdrawer.slider

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import com.app.bestride.listeners.MenuOpenListener
import com.app.bestride.navigationdrawer.call.DragListener
import com.app.bestride.navigationdrawer.call.DragStateListener
import kotlin.math.abs

/**
 * Holds the menu behind the activity's content. At progress p (0 closed, 1 open) the content is
 * scaled to 1 - (1 - rootViewScale) * p about its left edge's middle and moved dragDistance * p to
 * the right. The menu is dragged open from the left edge, and closed by dragging the content or
 * tapping it.
 */
class SlidingRootNavLayout(context: Context) : FrameLayout(context), SlidingRootNav {

    lateinit var menuView: View
    lateinit var contentView: View
    var dragDistance = 0
    var rootViewScale = 1f
    var contentClickableWhenMenuOpened = true
    var menuOpenListener: MenuOpenListener? = null
    var arrow: DrawerArrowDrawable? = null
    val dragListeners = ArrayList<DragListener>()
    val dragStateListeners = ArrayList<DragStateListener>()

    private var progress = 0f
    /**
     * The running animation, if any. Its identity tells a finished animation from a cancelled one.
     */
    private var animator: ValueAnimator? = null
    /**
     * True from startMoving to endMoving, so a drag that takes over from an animation sends no
     * second onDragStart.
     */
    private var moving = false
    private var dragging = false
    private var canDrag = false
    private var downX = 0f
    private var downY = 0f
    private var startProgress = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val edgeSize = 24 * resources.displayMetrics.density

    override val layout: View
        get() = this
    override val isMenuClosed: Boolean
        get() = progress == 0f
    override val isMenuOpened: Boolean
        get() = progress == 1f

    override fun closeMenu() = animateTo(0f)

    fun toggleMenu() = animateTo(if (isMenuClosed) 1f else 0f)

    /** Places the content at [value] without telling the listeners (used while building). */
    fun applyProgress(value: Float) {
        progress = value.coerceIn(0f, 1f)
        // With rootViewScale 0.65 and progress 0.5, the scale is 1 - 0.35 * 0.5 = 0.825. With
        // dragDistance 540, the shift is 270 px.
        val scale = 1f - (1f - rootViewScale) * progress
        contentView.scaleX = scale
        contentView.scaleY = scale
        contentView.translationX = dragDistance * progress
        // Hidden while closed, so touches on see-through parts of the content cannot reach it.
        menuView.visibility = if (progress == 0f) View.INVISIBLE else View.VISIBLE
        arrow?.progress = progress
    }

    fun notifyDrag() {
        for (listener in dragListeners) listener.onDrag(progress)
    }

    private fun setProgress(value: Float) {
        applyProgress(value)
        notifyDrag()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Pivot at the middle of the left edge. It is set again on each layout because the height
        // may change.
        contentView.pivotX = 0f
        contentView.pivotY = contentView.height / 2f
    }

    private fun startMoving() {
        if (moving) return
        moving = true
        for (listener in dragStateListeners) listener.onDragStart()
    }

    private fun endMoving() {
        moving = false
        for (listener in dragStateListeners) listener.onDragEnd(isMenuOpened)
        // The open listener hears only settles at fully open, never a close.
        if (isMenuOpened) menuOpenListener?.menuOpen()
    }

    private fun stopAnimation() {
        val running = animator
        // Cleared before cancel(), because cancel() calls onAnimationEnd straight away, and the
        // identity check there must see that this animation is no longer current.
        animator = null
        running?.cancel()
    }

    private fun animateTo(target: Float) {
        stopAnimation()
        // Nothing to do when resting at the target. While moving, a zero-length animation still
        // runs, so endMoving closes the movement.
        if (!moving && progress == target) return
        startMoving()
        val anim = ValueAnimator.ofFloat(progress, target)
        // Proportional to the distance: going from 0.4 to 1 takes 0.6 * 250 = 150 ms.
        anim.duration = (ANIM_DURATION * abs(target - progress)).toLong()
        anim.addUpdateListener { setProgress(it.animatedValue as Float) }
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // A cancelled animation was replaced by a drag or another animation.
                if (animator !== animation) return
                animator = null
                // Lands exactly on 0 or 1, which the equality checks of isMenuOpened and
                // isMenuClosed need.
                setProgress(target)
                endMoving()
            }
        })
        animator = anim
        anim.start()
    }

    private fun isOnContent(x: Float, y: Float): Boolean {
        val bounds = RectF(0f, 0f, contentView.width.toFloat(), contentView.height.toFloat())
        // The content's matrix holds its scale and shift, so the mapped rectangle is where the
        // content is drawn. Adding left and top puts it in this layout's coordinates.
        contentView.matrix.mapRect(bounds)
        bounds.offset(contentView.left.toFloat(), contentView.top.toFloat())
        return bounds.contains(x, y)
    }

    /** Starts a drag once the finger has moved sideways further than the touch slop. */
    private fun startDragIfMoved(ev: MotionEvent): Boolean {
        val dx = ev.x - downX
        // The move must pass the slop and be more sideways than vertical; any other move is left
        // to the children.
        if (abs(dx) <= touchSlop || abs(dx) <= abs(ev.y - downY)) return false
        stopAnimation()
        dragging = true
        // The drag is measured from here, so the content does not jump by the slop distance.
        downX = ev.x
        startProgress = progress
        startMoving()
        parent?.requestDisallowInterceptTouchEvent(true)
        return true
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                dragging = false
                val onContent = isOnContent(ev.x, ev.y)
                // When closed, a drag may start only within edgeSize of the left edge; when open,
                // only on the content.
                canDrag = if (isMenuClosed) ev.x <= edgeSize else onContent
                // With the menu open and the content not clickable, a touch on the content is ours.
                return !isMenuClosed && !contentClickableWhenMenuOpened && onContent
            }
            // Once a drag starts, returning true takes the rest of the gesture from the children.
            MotionEvent.ACTION_MOVE -> return canDrag && startDragIfMoved(ev)
        }
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // A down reaches here only when no child took it. Returning true keeps the gesture
            // coming when it may drag or is a tap on the content of an open menu.
            MotionEvent.ACTION_DOWN -> return canDrag || (!isMenuClosed && isOnContent(ev.x, ev.y))
            MotionEvent.ACTION_MOVE -> if (dragging || (canDrag && startDragIfMoved(ev))) {
                // Finger offset over dragDistance: starting from 0, a 270 px move over 540 px
                // gives 0.5. applyProgress clamps past either end.
                setProgress(startProgress + (ev.x - downX) / dragDistance)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                // Settles to the nearer end; exactly 0.5 closes.
                animateTo(if (progress > 0.5f) 1f else 0f)
            } else if (ev.actionMasked == MotionEvent.ACTION_UP && !isMenuClosed && isOnContent(ev.x, ev.y)) {
                // A tap rather than a drag on the content of an open menu closes it; a cancelled
                // gesture does not.
                closeMenu()
            }
        }
        return true
    }

    companion object {
        /** Milliseconds for a full open or close. */
        const val ANIM_DURATION = 250L
    }
}
