/*
 * Shows the cart's clothing items as rows, each with its count, image, title and price, plus one
 * shared set of body measurements and size. setData must be called with both the items and the
 * measurements. Until then the list is empty, so no row is bound and the lateinit measurementModel
 * is never read.
 */
package com.pelvedor.virtualdress.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.models.AvatarModel
import com.pelvedor.virtualdress.models.ClothesModel
import com.pelvedor.virtualdress.models.MeasurementModel
import com.bumptech.glide.Glide

class CartAdapter(val context: Context) :
    RecyclerView.Adapter<CartAdapter.ViewHolder>() {
    private var list = ArrayList<ClothesModel>()
    /**
     * One set of measurements shared by every row, not one per item.
     */
    private lateinit var measurementModel: MeasurementModel

    fun setData(list: ArrayList<ClothesModel>, measurementModel: MeasurementModel) {
        this.list = list
        this.measurementModel = measurementModel
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.cart_item_row, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = list[position]
        holder.countTV.text = model.count.toString()
        Glide.with(context).load(model.image).into(holder.outfitIV)
        holder.outfitTitleTV.text = model.title
        // When isDiscount is true the discount price is shown instead. For example, price 40 with
        // discountPrice 30 shows "$30", while with isDiscount false it shows "$40".
        if (model.isDiscount) {
            holder.priceTV.text = "$" + model.discountPrice
        } else {
            holder.priceTV.text = "$" + model.price
        }
        // The same four values, in inches, and the same size appear on every row, since they all
        // come from measurementModel.
        holder.waistTV.text = measurementModel.waist.toString() + " in"
        holder.armTV.text = measurementModel.arm.toString() + " in"
        holder.chestTV.text = measurementModel.chest.toString() + " in"
        holder.neckTV.text = measurementModel.neck.toString() + " in"
        holder.sizeTV.text = measurementModel.clothSize



    }


    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * The non-null assertions make a row layout that lacks any of these ids fail as soon as
         * the holder is created.
         */
        val outfitIV: AppCompatImageView = itemView.findViewById<AppCompatImageView>(R.id.outfitIV)!!
        val countTV: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.countTV)!!
        val outfitTitleTV: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.outfitTitleTV)!!
        val priceTV: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.priceTV)!!
        val sizeTV: TextView = itemView.findViewById<TextView>(R.id.sizeTV)!!
        val waistTV: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.waistTV)!!
        val armTV: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.armTV)!!
        val chestTV: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.chestTV)!!
        val neckTV: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.neckTV)!!

    }

    interface OnItemClick {
        fun onClick(avatarModel: AvatarModel)
    }
}
