/*
 * Feeds a RecyclerView with clothing rows that can show a discounted price beside a struck-through
 * original. setData swaps the held list and redraws all rows, onCreateViewHolder inflates
 * clothes_item_row, and onBindViewHolder sets the price text, discount state, title and image
 * before the holder attaches the click handler. Holders are recycled, so each bind sets either the
 * discounted or the plain state explicitly instead of relying on layout defaults. Each click
 * passes the row's model to the listener given at construction.
 */
package com.pelvedor.virtualdress.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.models.ClothesModel
import com.bumptech.glide.Glide

class ClothesAdapter(val context: Context, val listener: OnItemClick) :
    RecyclerView.Adapter<ClothesAdapter.ViewHolder>() {


    private var clothesList: ArrayList<ClothesModel> = arrayListOf<ClothesModel>()

    fun setData(list: ArrayList<ClothesModel>) {

        clothesList = list
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val outfitIV = itemView.findViewById<ImageView>(R.id.outfitIV)!!
        val outfitName = itemView.findViewById<TextView>(R.id.outfitName)!!
        val priceTV = itemView.findViewById<TextView>(R.id.priceTV)!!
        val discountPriceTV = itemView.findViewById<TextView>(R.id.discountPriceTV)!!

        @SuppressLint("SetTextI18n")
        fun onBind(clothesModel: ClothesModel, listener: OnItemClick) {

            // The listener is replaced on each bind so a recycled view reports the model it now
            // shows, not the one it showed before.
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
        // The expression ${'$'} emits a literal dollar sign, so a price of 25 shows as $25.
        holder.priceTV.text = "${'$'}${clothesModel.price}"
        // For example, isDiscount true with price 40 and discountPrice 30 shows $30 beside a
        // struck-through $40.
        if (clothesModel.isDiscount) {
            holder.discountPriceTV.text = "${'$'}${clothesModel.discountPrice}"
            holder.discountPriceTV.visibility = View.VISIBLE
            // Strike-through is added to the other paint flags, and the else branch clears only
            // that one bit.
            holder.priceTV.paintFlags = holder.priceTV.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG


        } else {
            // The text is cleared as well as hidden, so a recycled row keeps no stale discount
            // value.
            holder.discountPriceTV.text = ""
            holder.discountPriceTV.visibility = View.GONE
            // recycled rows may still carry the strike-through from a discounted item
            holder.priceTV.paintFlags = holder.priceTV.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }

        holder.outfitName.text = clothesModel.title
        Glide.with(context).load(clothesModel.image).into(holder.outfitIV)
        holder.onBind(clothesModel, listener)
    }

    interface OnItemClick {
        fun onClick(clothesModel: ClothesModel)
    }
}
