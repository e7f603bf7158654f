/*
 * Shows one store's clothing as four swipeable tabs and lets the user narrow every tab by gender.
 * init() loads the brand image, splits the session's clothes list by gender, builds the pages and
 * pager, and wires up the back and gender buttons. Tapping an item in any tab goes through
 * outfitDetailActivity, which stores that item on the session controller and then opens the
 * details screen. The gender button and all tabs share genderType and the three lists, so one tap
 * swaps the list shown in every tab at once.
 */
package com.pelvedor.virtualdress.activities

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.adapters.CustomPagerAdapter
import com.pelvedor.virtualdress.base.BaseActivity
import com.pelvedor.virtualdress.fragments.ClothesFragment
import com.pelvedor.virtualdress.models.ClothesModel
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_store_listing.*

class StoreListingActivity : BaseActivity() {
    private var is3d = false
    // Current gender filter. It starts at 1, the state in which every tab shows the full list.
    private var genderType = 1
    private lateinit var customPagerAdapter: CustomPagerAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        // Its pages are built anew in init() with their callbacks, so none is restored from the
        // saved state (they have no constructor the framework could call).
        super.onCreate(null)
        setContentView(R.layout.activity_store_listing)
        init()
    }

    private fun init() {
        is3d = intent.getBooleanExtra("is3d", false)
        Glide.with(this).load(sessionController.storeModel.image).into(brandIV)
        val list = sessionController.clothesList
        val maleList = ArrayList<ClothesModel>()
        val femaleList = ArrayList<ClothesModel>()
        // Matching ignores case, so "Male" and "MALE" both go to maleList. Items whose gender is
        // neither word stay only in the full list. The two lists are built once here and do not
        // follow later changes to the session list.
        for (it: ClothesModel in list) {
            if (it.gender.equals("male", true)) {
                maleList.add(it)
            } else if (it.gender.equals("female", true)) {
                femaleList.add(it)
            }
        }
        // Each page gets the same full list with a different label string, and its callback sends
        // a tapped item to outfitDetailActivity.
        val fragments = ArrayList<Fragment>()
        fragments.add(
            ClothesFragment(
                getString(R.string.all_filter),
                list,
                object : ClothesFragment.UpdateActivity {
                    override fun update(clothesModel: ClothesModel) {
                        outfitDetailActivity(clothesModel)
                    }
                })
        )
        fragments.add(
            ClothesFragment(
                getString(R.string.full_filter),
                list,
                object : ClothesFragment.UpdateActivity {
                    override fun update(clothesModel: ClothesModel) {
                        outfitDetailActivity(clothesModel)
                    }
                })
        )
        fragments.add(
            ClothesFragment(
                getString(R.string.bottom_filter),
                list,
                object : ClothesFragment.UpdateActivity {
                    override fun update(clothesModel: ClothesModel) {
                        outfitDetailActivity(clothesModel)
                    }
                })
        )
        fragments.add(
            ClothesFragment(
                getString(R.string.top_filter),
                list,
                object : ClothesFragment.UpdateActivity {
                    override fun update(clothesModel: ClothesModel) {
                        outfitDetailActivity(clothesModel)
                    }
                })
        )

        // Titles are matched to pages by position, so their order must follow the order in which
        // the fragments were added above.
        val titles = ArrayList<String>()
        titles.add(getString(R.string.all_outfit))
        titles.add(getString(R.string.full_fits))
        titles.add(getString(R.string.bottoms))
        titles.add(getString(R.string.top_fits))
        customPagerAdapter =
            CustomPagerAdapter(fragments, titles, supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT)
        viewPager.adapter = customPagerAdapter
        tabLayout.setupWithViewPager(viewPager)
        // Every page was added as a ClothesFragment, so the cast holds. Pushing the full list here
        // matches the starting genderType of 1.
        for (fragment in fragments) {
            (fragment as ClothesFragment).setList(list)
        }
        backIV.setOnClickListener {
            onBackPressed()
        }
        // Cycles the filter: 1 = unisex, 2 = male, 3 = female
        genderIV.setOnClickListener {
            // Incrementing before the switch means the first tap moves from 1 to 2 (male), and
            // from 3 it wraps to 1. Taps therefore cycle male, female, unisex.
            genderType++
            if (genderType > 3) {
                genderType = 1
            }

            when (genderType) {
                1 -> {
                    genderIV.setImageResource(R.drawable.unisex)
                    for (fragment in fragments) {
                        (fragment as ClothesFragment).setList(list)
                    }
                }
                2 -> {
                    genderIV.setImageResource(R.drawable.male)
                    for (fragment in fragments) {
                        (fragment as ClothesFragment).setList(maleList)
                    }
                }
                3 -> {
                    genderIV.setImageResource(R.drawable.female)
                    for (fragment in fragments) {
                        (fragment as ClothesFragment).setList(femaleList)
                    }
                }
            }

        }
    }

    private fun outfitDetailActivity(clothesModel: ClothesModel) {
        // The item is stored before the screen is started, so it is already set when the new
        // activity begins.
        sessionController.setClothesModel(clothesModel)
        startActivity(Intent(this@StoreListingActivity, DressDetailsActivity::class.java))
    }

    override fun onBackPressed() {
        finish()
    }
}
