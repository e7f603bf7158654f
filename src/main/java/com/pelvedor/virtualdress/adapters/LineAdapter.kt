/*
 * Supplies a RecyclerView with a fixed run of item_line rows that carry no data. The holder keeps
 * no view references and binding does nothing, so every row looks just as its inflated layout
 * does.
 */
package com.pelvedor.virtualdress.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.models.AvatarModel

class LineAdapter :
    RecyclerView.Adapter<LineAdapter.ViewHolder>() {

    private var list: ArrayList<AvatarModel> = arrayListOf<AvatarModel>()

    /**
     * Stores the list and redraws all rows, but neither the row count nor binding reads it.
     */
    fun setData(list: ArrayList<AvatarModel>) {
        this.list = list
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): LineAdapter.ViewHolder {
        // Inflate the layout for each item in the RecyclerView
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_line, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The count is the constant 25 whatever setData stored, so the number of rows never
        // changes.
        return 25
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

    }

    interface OnItemClick {
        fun onClick(avatarModel: AvatarModel)
    }
}
