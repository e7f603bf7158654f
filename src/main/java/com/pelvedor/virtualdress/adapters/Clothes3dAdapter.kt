/*
 * Feeds a RecyclerView with rows of 3D clothing items. setData swaps in a new list and redraws
 * everything, onCreateViewHolder inflates clothes_item_row, and onBindViewHolder fills in the
 * price, title and image before the holder wires up the click. The list reference is held as
 * given, so later edits to the caller's list appear only after another notify call. Each click
 * passes the row's model to the OnItemClick listener given at construction.
 */
package com.pelvedor.virtualdress.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.models.Clothes3dModel
import com.bumptech.glide.Glide

class Clothes3dAdapter(val context: Context, val listener: OnItemClick) :
    RecyclerView.Adapter<Clothes3dAdapter.ViewHolder>() {


    private var clothesList: ArrayList<Clothes3dModel> = arrayListOf<Clothes3dModel>()

    /**
     * Replaces the whole list and redraws every row; an empty list leaves no rows.
     */
    fun setData(list: ArrayList<Clothes3dModel>) {

        clothesList = list
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val outfitIV = itemView.findViewById<ImageView>(R.id.outfitIV)!!
        val outfitName = itemView.findViewById<TextView>(R.id.outfitName)!!
        val priceLo = itemView.findViewById<LinearLayout>(R.id.priceLo)!!
        val priceTV = itemView.findViewById<TextView>(R.id.priceTV)!!
        val discountPriceTV = itemView.findViewById<TextView>(R.id.discountPriceTV)!!

        @SuppressLint("SetTextI18n")
        fun onBind(clothesModel: Clothes3dModel, listener: OnItemClick) {
            // Every bind hides the discount line, so rows from this adapter show only the full
            // price.
            discountPriceTV.visibility = View.GONE

            itemView.setOnClickListener { listener.onClick(clothesModel) }

        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.clothes_item_row, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return clothesList.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val clothesModel = clothesList[position]

        // The first $ is literal because it is not followed by an identifier or brace, so a price
        // of 19.99 shows as $19.99.
        holder.priceTV.text = "$${clothesModel.price}"
        holder.outfitName.text = clothesModel.title
        Glide.with(context).load(clothesModel.image).into(holder.outfitIV)
        holder.onBind(clothesModel, listener)
    }

    interface OnItemClick {
        fun onClick(clothesModel: Clothes3dModel)
    }
}
