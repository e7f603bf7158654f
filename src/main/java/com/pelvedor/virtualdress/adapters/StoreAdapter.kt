/*
 * Lists stores in a RecyclerView, with each row showing an image, a name and a description from a
 * StoreModel. setData replaces the held list and refreshes all rows. onCreateViewHolder inflates
 * layout_store, and the holder looks up its three views once, throwing a NullPointerException if
 * an id is missing from the layout. onBindViewHolder fills those views, then has the holder attach
 * a click handler that passes the row's model to the listener given at construction.
 */
package com.pelvedor.virtualdress.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.models.StoreModel
import com.bumptech.glide.Glide

class StoreAdapter(private val listener: OnItemClick) :
    RecyclerView.Adapter<StoreAdapter.StoreViewHolder>() {
    private var data: ArrayList<StoreModel> = arrayListOf()

    @SuppressLint("NotifyDataSetChanged")
    fun setData(data: ArrayList<StoreModel>) {
        this.data = data
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreViewHolder {
        val mRoot = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_store, parent, false)
        return StoreViewHolder(mRoot)
    }

    override fun onBindViewHolder(holder: StoreViewHolder, position: Int) {
        val storeModel = data[position]
        // Glide takes its context from the image view, so the adapter needs no Context of its own.
        Glide.with(holder.ivStore.context).load(storeModel.image).into(holder.ivStore)
        holder.tvStoreName.text = storeModel.title
        holder.tvStoreDetail.text = storeModel.description

        holder.onBind(
            storeModel,listener
        )
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class StoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivStore: AppCompatImageView = itemView.findViewById<AppCompatImageView>(R.id.ivStore)!!
        var tvStoreName: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.tvStoreName)!!
        var tvStoreDetail: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.tvStoreDetail)!!

        @SuppressLint("SetTextI18n")
        fun onBind(
            storeModel: StoreModel, listener: OnItemClick
        ) {

            // Set on every bind so a recycled row passes on the model it currently shows.
            itemView.setOnClickListener { listener.onClick(storeModel) }
        }
    }

    interface OnItemClick {
        fun onClick(storeModel: StoreModel)
    }

}
