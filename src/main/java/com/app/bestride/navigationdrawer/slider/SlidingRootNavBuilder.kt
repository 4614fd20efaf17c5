/*
 * Collects settings through chained calls that each return the builder. inject() then moves the
 * current content view into a new SlidingRootNavLayout, copies the settings across, hooks up the
 * toolbar button, and restores or sets the open state. It must run after setContentView, because
 * it takes the content's first child. It must run only once per activity instance, because it
 * registers a saved-state provider under a fixed key.
 */
package com.app.bestride.navigationdrawer.slider

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.appcompat.widget.Toolbar
import androidx.savedstate.SavedStateRegistryOwner
import com.app.bestride.listeners.MenuOpenListener
import com.app.bestride.navigationdrawer.call.DragListener
import com.app.bestride.navigationdrawer.call.DragStateListener

/**
 * Builds the sliding menu: inject() puts the activity's content view (set before) over the menu
 * layout in a SlidingRootNavLayout.
 */
class SlidingRootNavBuilder(private val activity: Activity) {

    private var toolbar: Toolbar? = null
    private var menuOpened = false
    private var dragDistance = 180
    /**
     * Scale of the content when fully open; 1 would keep it at full size.
     */
    private var rootViewScale = 0.65f
    private var contentClickable = true
    private var savedState: Bundle? = null
    /**
     * Stays 0 until withMenuLayout is called. inject() inflates it, so it must be set first.
     */
    private var menuLayout = 0
    private val dragListeners = ArrayList<DragListener>()
    private val dragStateListeners = ArrayList<DragStateListener>()
    private var menuOpenListener: MenuOpenListener? = null

    /** The toolbar's navigation button opens and closes the menu. */
    fun withToolbarMenuToggle(toolbar: Toolbar?) = apply { this.toolbar = toolbar }

    fun withMenuOpened(opened: Boolean) = apply { menuOpened = opened }

    /** How far the content moves to the right when the menu is open, in dp. */
    fun withDragDistance(dp: Int) = apply { dragDistance = dp }

    fun withRootViewScale(scale: Float) = apply { rootViewScale = scale }

    fun withContentClickableWhenMenuOpened(clickable: Boolean) = apply { contentClickable = clickable }

    /** The activity's saved state: the menu comes back open if it was open. */
    fun withSavedState(state: Bundle?) = apply { savedState = state }

    fun withMenuLayout(@LayoutRes layout: Int) = apply { menuLayout = layout }

    fun addDragListener(listener: DragListener) = apply { dragListeners.add(listener) }

    fun addDragStateListener(listener: DragStateListener) = apply { dragStateListeners.add(listener) }

    /** Told each time the menu settles open. */
    fun setMenuOpenListener(listener: MenuOpenListener) = apply { menuOpenListener = listener }

    fun inject(): SlidingRootNav {
        val contentParent = activity.findViewById<ViewGroup>(android.R.id.content)
        val content = contentParent.getChildAt(0)
        // Removed before being added to the new root, as a view can have only one parent.
        contentParent.removeView(content)
        val root = SlidingRootNavLayout(activity)
        root.menuView = LayoutInflater.from(activity).inflate(menuLayout, root, false)
        root.contentView = content
        // The menu is added first, so the content is drawn over it.
        root.addView(root.menuView)
        root.addView(content)
        // Dp to pixels: 180 dp at density 3 gives 540 px.
        root.dragDistance = (dragDistance * activity.resources.displayMetrics.density).toInt()
        root.rootViewScale = rootViewScale
        root.contentClickableWhenMenuOpened = contentClickable
        root.menuOpenListener = menuOpenListener
        root.dragListeners.addAll(dragListeners)
        root.dragStateListeners.addAll(dragStateListeners)
        contentParent.addView(root)

        toolbar?.let {
            // An existing navigation icon is kept. Only a DrawerArrowDrawable created here is
            // stored in `arrow` and follows the menu's progress.
            if (it.navigationIcon == null) {
                root.arrow = DrawerArrowDrawable(activity)
                it.navigationIcon = root.arrow
            }
            it.setNavigationOnClickListener { root.toggleMenu() }
        }

        // The open state travels in the activity's saved state, under SAVED_STATE_KEY.
        val registry = (activity as? SavedStateRegistryOwner)?.savedStateRegistry
        // Consumed only when a saved state was passed, and a consumed key returns nothing a second
        // time. Without a SavedStateRegistryOwner, nothing is restored or saved.
        val restored = if (savedState != null) registry?.consumeRestoredStateForKey(SAVED_STATE_KEY) else null
        // The provider runs on each save and records whether the menu is fully open at that
        // moment.
        registry?.registerSavedStateProvider(SAVED_STATE_KEY) {
            Bundle().apply { putBoolean(KEY_OPENED, root.isMenuOpened) }
        }
        // A restored value wins over withMenuOpened: a menu built with false but saved open comes
        // back open.
        root.applyProgress(if (restored?.getBoolean(KEY_OPENED) ?: menuOpened) 1f else 0f)
        if (root.isMenuOpened) {
            // After the caller has finished setting up the views its listeners touch.
            root.post {
                // applyProgress tells nobody, so the drag listeners get progress 1 here;
                // drag-state listeners are not told.
                root.notifyDrag()
                menuOpenListener?.menuOpen()
            }
        }
        return root
    }

    companion object {
        private const val SAVED_STATE_KEY = "com.app.bestride.navigationdrawer.slider.SlidingRootNav"
        private const val KEY_OPENED = "menuOpened"
    }
}
