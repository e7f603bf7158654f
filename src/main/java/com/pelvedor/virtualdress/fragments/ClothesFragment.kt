/*
 * Shows a two-column grid of clothing items and passes taps to the host through UpdateActivity.
 * onCreateView inflates the layout and calls init, which builds the adapter with a click callback
 * and then either loads the constructor list or shows the empty-state text. setList replaces the
 * held list with utils.filterClothes(list, title) and refreshes the views only once the adapter
 * exists; before that, init picks up the new list.
 */
package com.pelvedor.virtualdress.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.adapters.ClothesAdapter
import com.pelvedor.virtualdress.base.BaseFragment
import com.pelvedor.virtualdress.models.ClothesModel
import kotlinx.android.synthetic.main.fragment_clothes.view.*

class ClothesFragment(private val title: String, private var clothes: ArrayList<ClothesModel>,private val listener: UpdateActivity) : BaseFragment() {

    // Both lateinit fields are set only inside onCreateView, so reading them earlier throws.
    private lateinit var mView: View
    private lateinit var clothesAdapter: ClothesAdapter
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mView = inflater.inflate(R.layout.fragment_clothes, container, false)
        init()
        return mView
    }

    private fun init() {

        mView.clothesRV.layoutManager = GridLayoutManager(activity, 2)

        // activity!! throws if the fragment is not attached when the view is created.
        clothesAdapter = ClothesAdapter(activity!!, object : ClothesAdapter.OnItemClick{
            override fun onClick(clothesModel: ClothesModel) {
                listener.update(clothesModel)
            }
        })
        mView.clothesRV.adapter = clothesAdapter
        // An empty list skips setData, so the adapter starts with no data and only the empty-state
        // text shows.
        if (clothes.isEmpty()) {
            mView.listNotFoundTV.visibility = View.VISIBLE
        } else {
            clothesAdapter.setData(clothes)
            mView.listNotFoundTV.visibility = View.GONE
        }
    }
    fun setList(list: ArrayList<ClothesModel>){
        // The fragment's title is the second argument, so each fragment instance filters the same
        // incoming list by its own title.
        clothes = utils.filterClothes(list,title)
        // The views only exist once init() has run
        if(::clothesAdapter.isInitialized){
            // On an empty result the adapter is emptied too and the empty-state text shows.
            if (clothes.isEmpty()) {
                mView.listNotFoundTV.visibility = View.VISIBLE
            } else {
                mView.listNotFoundTV.visibility = View.GONE
            }
            clothesAdapter.setData(clothes)
        }
    }

    interface UpdateActivity{
        fun update(clothesModel: ClothesModel)
    }



}
