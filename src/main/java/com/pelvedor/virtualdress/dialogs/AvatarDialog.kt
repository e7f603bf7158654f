/*
 * Shows the session's clothes in a bottom sheet with four tabs, each a ClothesFragment, and lets
 * the user cycle what every tab shows between all, male and female items. init reads clothesList
 * from SessionController, splits it once into male and female lists, builds the tab fragments and
 * the pager, and then gives the full list to every fragment. A tap on an item in any tab is
 * forwarded to the UpdateActivity listener passed in. The gender button's click handler keeps
 * genderType, the button icon and the list held by every fragment in step.
 */
package com.pelvedor.virtualdress.dialogs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.adapters.CustomPagerAdapter
import com.pelvedor.virtualdress.controllers.SessionController
import com.pelvedor.virtualdress.fragments.ClothesFragment
import com.pelvedor.virtualdress.models.ClothesModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout

/**
 * The listener is supplied at construction and receives every item picked in any of the four tabs.
 */
class AvatarDialog(private val mContext: Context, val listener: UpdateActivity) :
    BottomSheetDialogFragment() {

    private lateinit var mView: View
    private var sessionController = SessionController.getInstance()
    private lateinit var customPagerAdapter: CustomPagerAdapter
    /**
     * Records which list the fragments hold: 1 is all, 2 is male, 3 is female. It starts at 1 to
     * match the full list set in init, so the first tap switches to male.
     */
    private var genderType = 1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mView = inflater.inflate(R.layout.activity_store_listing, container, false)!!
        // init must run after inflation because every view lookup goes through mView.
        init()
        return mView
    }

    private fun init() {
        // The inflated layout has back and brand images, and this dialog hides both.
        mView.findViewById<ImageView>(R.id.backIV).visibility = View.GONE
        mView.findViewById<ImageView>(R.id.brandIV).visibility = View.GONE

        // The male and female lists are built once here. Gender matching ignores case, so "MALE"
        // and "male" both go to maleList. An item whose gender matches neither word stays only in
        // clothesList and appears only in the all state.
        val clothesList = sessionController.clothesList
        val maleList = ArrayList<ClothesModel>()
        val femaleList = ArrayList<ClothesModel>()
        for (model in clothesList) {
            when {
                model.gender.equals("Male", true) -> {
                    maleList.add(model)
                }
                model.gender.equals("Female", true) -> {
                    femaleList.add(model)
                }
            }
        }

        val fragmentList = ArrayList<Fragment>()

        // All four fragments start with the same full list and differ only in the filter string
        // passed first. Each one forwards a tapped item straight to listener.
        val fragment1 =
            ClothesFragment(
                getString(R.string.all_filter),
                clothesList,
                object : ClothesFragment.UpdateActivity {
                    override fun update(clothesModel: ClothesModel) {
                        listener.update(clothesModel)
                    }
                })

        val fragment2 =
            ClothesFragment(
                getString(R.string.full_filter),
                clothesList,
                object : ClothesFragment.UpdateActivity {
                    override fun update(clothesModel: ClothesModel) {
                        listener.update(clothesModel)
                    }
                })

        val fragment3 =
            ClothesFragment(
                getString(R.string.bottom_filter),
                clothesList,
                object : ClothesFragment.UpdateActivity {
                    override fun update(clothesModel: ClothesModel) {
                        listener.update(clothesModel)
                    }
                })

        val fragment4 =
            ClothesFragment(
                getString(R.string.top_filter),
                clothesList,
                object : ClothesFragment.UpdateActivity {
                    override fun update(clothesModel: ClothesModel) {
                        listener.update(clothesModel)
                    }
                })

        // The fragment order here matches the tabTitle order below: all, full, bottom, top.
        fragmentList.add(fragment1)
        fragmentList.add(fragment2)
        fragmentList.add(fragment3)
        fragmentList.add(fragment4)

        val tabTitle = ArrayList<String>()
        tabTitle.add(getString(R.string.all_outfit))
        tabTitle.add(getString(R.string.full_fits))
        tabTitle.add(getString(R.string.bottoms))
        tabTitle.add(getString(R.string.top_fits))
        // childFragmentManager ties the pages to this dialog. BEHAVIOR_SET_USER_VISIBLE_HINT makes
        // FragmentPagerAdapter signal page visibility through setUserVisibleHint.
        customPagerAdapter = CustomPagerAdapter(
            fragmentList, tabTitle, childFragmentManager, FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT
        )
        mView.findViewById<ViewPager>(R.id.viewPager).adapter = customPagerAdapter
        // setupWithViewPager builds the tabs from the pager's adapter, so the adapter has to be
        // set on the pager first.
        mView.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(mView.findViewById(R.id.viewPager))


        // This pushes the full list into every fragment, matching the starting genderType of 1.
        for (fragment in fragmentList) {
            (fragment as ClothesFragment).setList(clothesList)
        }

        mView.findViewById<ImageView>(R.id.genderIV).setOnClickListener {
            // genderType cycles 1→2→3→1. From 3 the increment gives 4, which wraps back to 1.
            genderType += 1
            if (genderType > 3) {
                genderType = 1
            }
            when {
                // Each branch swaps the icon and gives every fragment the same list, so all four
                // tabs always show the same gender state.
                genderType == 1 -> {
                    mView.findViewById<ImageView>(R.id.genderIV).setImageResource(R.drawable.unisex)
                    for (fragment in fragmentList) {
                        (fragment as ClothesFragment).setList(clothesList)
                    }
                }
                genderType == 2 -> {
                    mView.findViewById<ImageView>(R.id.genderIV).setImageResource(R.drawable.male)
                    for (fragment in fragmentList) {
                        (fragment as ClothesFragment).setList(maleList)
                    }
                }
                genderType == 3 -> {
                    mView.findViewById<ImageView>(R.id.genderIV).setImageResource(R.drawable.female)
                    for (fragment in fragmentList) {
                        (fragment as ClothesFragment).setList(femaleList)
                    }
                }
            }
        }
    }

    /**
     * The host implements this callback to receive the item chosen in any tab.
     */
    interface UpdateActivity {
        fun update(clothesModel: ClothesModel)
    }
}
