/*
 * Keeps ViewPager pages as fragments keyed by an item id rather than by position, so a page whose
 * position changes keeps its fragment and saved state. instantiateItem and destroyItem queue add
 * and remove operations into one shared transaction, and finishUpdate commits it; ViewPager calls
 * startUpdate, then the item methods, then finishUpdate. activeFragments maps ids to live
 * fragments, while savedStates maps ids to the states of removed pages that are still in the data.
 * saveState and restoreState carry both maps in a Bundle across recreation.
 */
package com.weibo.xvideo.story.module

import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.collection.LongSparseArray
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.PagerAdapter

/**
 * 可根据id更新的FragmentPagerAdapter
 * @see androidx,fragment.app.FragmentPagerAdapter
 */

abstract class UpdatableFragmentPagerAdapter(private val fragmentManager: FragmentManager) : PagerAdapter() {

    /**
     * Pending transaction, created lazily by instantiateItem or destroyItem and committed and
     * cleared in finishUpdate, so all page changes in one pass land in a single commit.
     */
    private var currentTransaction: FragmentTransaction? = null
    /**
     * Page currently shown; setPrimaryItem uses it to switch off the previous page's menu and
     * visibility hint.
     */
    private var currentPrimaryItem: Fragment? = null

    /**
     * 激活的Fragment
     */
    private val activeFragments = LongSparseArray<Fragment>()
    /**
     * 缓存保存的Fragment
     */
    private val savedStates = LongSparseArray<Fragment.SavedState?>()

    /**
     * Return the Fragment associated with a specified position.
     */
    abstract fun getItem(position: Int): Fragment

    /**
     * Defaults to the position, so ids shift when positions shift; only a per-item id lets a moved
     * item keep its fragment and state.
     */
    open fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * instantiateItem adds fragments into the container by its id, so a container without an id
     * cannot host them.
     */
    override fun startUpdate(container: ViewGroup) {
        if (container.id == View.NO_ID) {
            throw IllegalStateException("ViewPager with adapter " + this
                    + " requires a view id")
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemId = getItemId(position)
        // Reuses the live fragment for this id even if its position changed, and starts no
        // transaction.
        val existingFragment = activeFragments[itemId]
        if (existingFragment != null) return existingFragment

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction()
        }

        val fragment = getItem(position)

        // State kept by an earlier destroyItem for the same id is applied before the fragment is
        // added, so the page resumes where it was.
        val fss = savedStates[itemId]
        if (fss != null) {
            fragment.setInitialSavedState(fss)
        }
        // New pages start with menu and hint off; setPrimaryItem turns them on only for the
        // current page.
        fragment.setMenuVisibility(false)
        fragment.userVisibleHint = false

        activeFragments.put(itemId, fragment)

        // The tag is "f" plus the id, the same scheme saveState uses for its keys.
        currentTransaction!!.add(container.id, fragment, "f$itemId")

        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val fragment = obj as Fragment

        // POSITION_NONE from getItemPosition means the item has left the data, so its state is
        // dropped instead of kept.
        val itemPosition = this.getItemPosition(fragment) as Int

        // Stays -1 when the fragment is not in activeFragments, so the state is then stored or
        // removed under -1.
        var itemId: Long = -1
        val fragmentIndex = activeFragments.indexOfValue(fragment)
        if (fragmentIndex != -1) {
            itemId = activeFragments.keyAt(fragmentIndex)
            activeFragments.removeAt(fragmentIndex)
        }

        // State is saved only for a fragment that is still attached and still in the data;
        // otherwise any state for the id is forgotten, so a new item with that id starts fresh.
        if (fragment.isAdded && itemPosition != PagerAdapter.POSITION_NONE) {
            savedStates.put(itemId, fragmentManager.saveFragmentInstanceState(fragment))
        } else {
            savedStates.remove(itemId)
        }

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction()
        }

        currentTransaction!!.remove(fragment)
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        val fragment = obj as Fragment
        // Identity check, so repeated calls with the same page change nothing.
        if (fragment !== currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem!!.setMenuVisibility(false)
                currentPrimaryItem!!.userVisibleHint = false
            }
            fragment.setMenuVisibility(true)
            fragment.userVisibleHint = true
            currentPrimaryItem = fragment
        }
    }

    override fun finishUpdate(container: ViewGroup) {
        if (currentTransaction != null) {
            // Synchronous commit, so the fragments exist when this returns; allowing state loss
            // lets it run even after the host has saved its state.
            currentTransaction!!.commitNowAllowingStateLoss()
            currentTransaction = null
        }
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // A page's view is the fragment's root view, matched by identity.
        return (obj as Fragment).view === view
    }

    /**
     * Returns null when nothing is saved and no fragment is attached. Saved states for ids 3 and 7
     * plus an attached fragment with id 5 give keys "3", "7", "states" = [3, 7] and "f5".
     */
    override fun saveState(): Parcelable? {
        var state: Bundle? = null

        if (savedStates.size() > 0) {
            state = Bundle()
            val keys = LongArray(savedStates.size())
            for (index in 0 until savedStates.size()) {
                val savedState = savedStates.valueAt(index)
                keys[index] = savedStates.keyAt(index)
                state.putParcelable(keys[index].toString(), savedState)
            }
            state.putLongArray("states", keys)
        }

        for (i in 0 until activeFragments.size()) {
            val f: Fragment? = activeFragments.valueAt(i)
            if (f != null && f.isAdded) {
                if (state == null)
                    state = Bundle()

                val key = "f${activeFragments.keyAt(i)}"
                fragmentManager.putFragment(state, key, f)
            }
        }
        return state
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        if (state != null) {
            val bundle = state as Bundle?
            bundle!!.classLoader = loader
            // Both maps are rebuilt only from the bundle, so their old contents are cleared first.
            val keys = bundle.getLongArray("states")
            savedStates.clear()
            activeFragments.clear()

            if (keys != null) {
                keys.forEach { key ->
                    val savedState = bundle.getParcelable<Parcelable>(key.toString())
                            as Fragment.SavedState
                    savedStates.put(key, savedState)
                }
            }
            // Each key starting with "f" is read as a fragment reference, and the rest is parsed
            // as its id, e.g. "f5" gives 5; "states" and the numeric keys do not start with "f".
            for (key in bundle.keySet()) {
                if (key.startsWith("f")) {
                    val f = fragmentManager.getFragment(bundle, key)
                    if (f != null) {
                        // Restored fragments stay hidden until setPrimaryItem picks the current
                        // page again.
                        f.setMenuVisibility(false)
                        activeFragments.put(key.substring(1).toLong(), f)
                    } else {
                        Log.w(TAG, "Bad fragment at key $key")
                    }
                }
            }
        }
    }

    companion object {

        private var TAG = "FragmentPagerAdapter"
    }
}
