package com.pelvedor.virtualdress.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Pages over a fixed list of fragments; titles are read by position for the TabLayout.
 */
class CustomPagerAdapter(
    private val fragments: ArrayList<Fragment>,
    private val titles: ArrayList<String>,
    fragmentManager: FragmentManager,
    behavior: Int
) : FragmentPagerAdapter(fragmentManager, behavior) {

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    /**
     * The page count follows fragments alone.
     */
    override fun getCount(): Int {
        return fragments.size
    }

    /**
     * titles is indexed with the same positions as fragments, so it needs at least as many entries
     * or this throws.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }
}
