/*
 * Feeds a grid of video tiles from a fixed list of VideoItem entries. It extends ArrayAdapter but
 * overrides lookup, position and count so that all of them use the videos list directly. Bad
 * positions and unknown items map to index 0 rather than throwing. getView reuses tile views
 * through a ViewHolder in each view's tag and loads thumbnails with Glide.
 */
package com.telvatro.kidstube

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

/**
 * The same list passed to ArrayAdapter is also kept as videos, which is the list the overridden
 * methods read.
 */
class VideosAdapter(private val mContext: Context, private val videos: ArrayList<VideoItem>) : ArrayAdapter<VideoItem>(mContext, R.layout.gridview_video, videos) {


    // View lookup cache
    private class ViewHolder {
        var imageView: ImageView? = null
        var textView: TextView? = null
    }

    override fun getItem(position: Int): VideoItem {
        return getVideo(position)
    }

    override fun getPosition(item: VideoItem?): Int {
        return indexOfVideo(item)
    }

    override fun getCount(): Int {
        return videos.size
    }

    /**
     * Because VideoItem is a data class, indexOf matches items by equal thumb, title and id. A
     * null item or one that is not in the list gives 0. For example, a copy of the third entry
     * gives 2, and an unknown item gives 0.
     */
    fun indexOfVideo(c: VideoItem?): Int {
        var position = 0
        if (c != null) {
            position = videos.indexOf(c)
            if (position < 0) position = 0
        }
        return position
    }

    /**
     * Works like ChannelsAdapter.getChannel. With 4 videos, i = 7 returns videos[0]. An empty list
     * returns a VideoItem with three empty strings.
     */
    fun getVideo(i: Int): VideoItem {
        val index = if (i < 0 || i >= videos.size) 0 else i
        return if (videos.size == 0) VideoItem("", "", "") else videos[index]
    }

    override fun getView(position: Int, v: View?, parent: ViewGroup?): View {

        val viewHolder: ViewHolder // view lookup cache stored in tag

        val view: View = if (v == null) {
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            viewHolder = ViewHolder()
            val convertView = inflater.inflate(rowLayoutId, parent, false)
            viewHolder.imageView = convertView.findViewById(R.id.item_image) as ImageView?
            viewHolder.textView = convertView.findViewById(R.id.item_text) as TextView?
            convertView.tag = viewHolder
            convertView
        } else {
            viewHolder = v.tag as ViewHolder
            v
        }

        val video = getVideo(position)

        var thumb = ""
        if (video != null) {
            thumb = video.thumb
            viewHolder.imageView?.contentDescription = video.title
            viewHolder.textView?.text = video.title

        }

        // centerCrop fills the tile and trims the overflow. crossFade fades from the placeholder
        // to the loaded image.
        if (thumb.isNotEmpty()) {
            Glide.with(mContext)
                    .load(thumb).centerCrop()
                    .placeholder(R.drawable.placeholder).crossFade()
                    .into(viewHolder.imageView)

        }

        return view
    }

    /**
     * This is set when the adapter is constructed, so getView can use it even though it is
     * declared after getView.
     */
    private val rowLayoutId: Int = R.layout.gridview_video
}
