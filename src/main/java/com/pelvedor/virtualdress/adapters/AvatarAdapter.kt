/*
 * Lists avatar images in a RecyclerView and reports the tapped avatar through OnItemClick. setData
 * swaps the backing list and redraws every row. Each bind loads the image with Glide and attaches
 * a click handler for that row's model.
 */
package com.pelvedor.virtualdress.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.models.AvatarModel
import com.bumptech.glide.Glide

class AvatarAdapter(val context: Context, val listener: OnItemClick) :
    RecyclerView.Adapter<AvatarAdapter.ViewHolder>() {
    private var list = ArrayList<AvatarModel>()
    fun setData(list: ArrayList<AvatarModel>) {
        // Keeps the caller's list itself, not a copy, so later changes to it appear on the next
        // refresh.
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.avatar_item_row, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = list[position]
        holder.onBind(model, listener)
        Glide.with(context).load(model.image).into(holder.avatarIV)
    }


    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val avatarIV: ImageView = itemView.findViewById<ImageView>(R.id.avatarIV)!!
        fun onBind(avatarModel: AvatarModel, listener: OnItemClick) {
            // The listener is set on each bind, so a recycled row reports the avatar it now shows,
            // not the one it held before.
            itemView.setOnClickListener {
                listener.onClick(avatarModel)
            }
        }
    }

    interface OnItemClick {
        fun onClick(avatarModel: AvatarModel)
    }
}
