/*
 * Feeds a grid of channel tiles from a replaceable list of Channel entries. setChannels swaps the
 * list and asks the grid to redraw. getView then reuses tile views through a ViewHolder stored in
 * each view's tag, sets the tile's name and loads its icon with Glide. getChannel never throws on
 * a bad index: it falls back to the first entry, or to an all-blank Channel when the list is
 * empty.
 */
package com.telvatro.kidstube

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class ChannelsAdapter(private val context: Context) : BaseAdapter() {

    private var channels: ArrayList<Channel> = arrayListOf()

    override fun getItem(position: Int): Any {
        return getChannel(position)
    }

    /**
     * Replaces the whole list rather than copying it, so later changes to newList by the caller
     * also show up in the adapter.
     */
    fun setChannels(newList: ArrayList<Channel>) {
        Preloader.markChanged()
        channels = newList
        notifyDataSetChanged()
    }

    /**
     * A recycled convertView already carries its ViewHolder in its tag, so only new views are
     * inflated and searched for their child views.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertViewChecked = convertView
        val viewHolder: ViewHolder
        if (convertViewChecked == null) {
            convertViewChecked = LayoutInflater.from(context).inflate(R.layout.gridview_item, parent, false)
            viewHolder = ViewHolder()
            viewHolder.imageView = convertViewChecked.findViewById(R.id.item_image) as ImageView?
            viewHolder.textView = convertViewChecked.findViewById(R.id.item_text) as TextView?
            convertViewChecked.tag = viewHolder
        } else {
            viewHolder = convertViewChecked.tag as ViewHolder
        }

        val c = getChannel(position)
        if (c != null) {
            viewHolder.imageView?.contentDescription = c.name
            viewHolder.textView?.text = c.name
            val thumb = c.iconFile

            // Tiles whose channel has an empty icon path get no Glide request.
            if (thumb.isNotEmpty()) {
                // DiskCacheStrategy.ALL keeps both the downloaded original and the resized image
                // on disk, so scrolling back to a tile can reload it without the network.
                Glide.with(context).load(thumb)
                        .placeholder(R.drawable.placeholder).dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.imageView)
            }
        }
        return convertViewChecked!!
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return channels.size
    }

    /**
     * Any index outside the list maps to 0. With 3 channels, i = 5 or i = -1 returns channels[0].
     * With no channels, it returns a Channel with four empty strings, which getView treats as
     * having no icon.
     */
    fun getChannel(i: Int): Channel {
        val index = if (i < 0 || i >= channels.size) 0 else i
        return if (channels.size == 0) Channel("", "", "", "") else channels[index]
    }

    private class ViewHolder {
        var imageView: ImageView? = null
        var textView: TextView? = null

    }

    private object Preloader {
        fun markChanged() {
        }

    }
}
