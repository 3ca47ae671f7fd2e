/*
 * Shows a list of effect thumbnails and turns press-and-hold on an item into start and end
 * callbacks on an OnClickEffect listener. setListVideos replaces the backing list. changeStatus
 * moves the selection mark by clearing one item's status and setting another's, notifying each
 * with a Boolean payload so that onBindViewHolder only toggles the marker instead of rebinding the
 * name, the image and the listeners. A long press calls onStartLongClick and sets a flag; the next
 * ACTION_UP then calls onEndLongClick, while a release without a long press calls showToastGuide.
 */
package com.movie.effect.videoeditor.screens.edit.adapters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import com.movie.effect.videoeditor.R
import com.movie.effect.videoeditor.data.model.EffectVideo

class EffectAdapter(private val context: Context,
                    internal val listener: OnClickEffect)
    : RecyclerView.Adapter<EffectAdapter.EffectViewHolder>() {

    /**
     * Replaced wholesale by setListVideos, which keeps the caller's list instance, so later
     * changes to that list show up here.
     */
    private var effects: MutableList<EffectVideo> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EffectViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_effect, parent, false)
        return EffectViewHolder(view)
    }

    override fun getItemCount() = effects.size

    override fun onBindViewHolder(holder: EffectViewHolder, position: Int) {
        holder.bindData()
    }

    override fun onBindViewHolder(holder: EffectViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only the first payload is read; with no payload or a non-Boolean one, the call falls
        // through to the full bind via super.
        if (payloads.isNotEmpty() && payloads[0] is Boolean) {
            holder.bindData(payloads[0] as Boolean)
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    fun getItem(pos: Int) = effects[pos]

    fun setListVideos(effects: MutableList<EffectVideo>) {
        this.effects = effects
        notifyDataSetChanged()
    }

    /**
     * Both indices must be valid for the current list. With before == after the item ends up
     * selected, because the true update comes second.
     */
    fun changeStatus(before: Int, after: Int) {
        effects[before].status = false
        notifyItemChanged(before, false)
        effects[after].status = true
        notifyItemChanged(after, true)
    }

    inner class EffectViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Set by the long-click listener, then read and cleared on the next ACTION_UP, or just
         * cleared on ACTION_CANCEL, for this holder's item.
         */
        private var isLongClick = false

        fun bindData() {
            val item = getItem(adapterPosition)
            itemView.findViewById<TextView>(R.id.tv_name).text = item.name
            Glide.with(context).load(Uri.parse("file:///android_asset/${item.path}")).into(itemView.findViewById<RoundedImageView>(R.id.iv_thumb))
            bindData(item.status)
            itemView.findViewById<RelativeLayout>(R.id.item_effect).setOnLongClickListener {
                isLongClick = true
                listener.onStartLongClick(getItem(adapterPosition).res, getItem(adapterPosition).color)
                // Returning false leaves the long click unconsumed.
                false
            }
            itemView.findViewById<RelativeLayout>(R.id.item_effect).setOnTouchListener { _, event ->
                // the finger was released
                if (event?.action == MotionEvent.ACTION_UP) {
                    if (isLongClick) {
                        listener.onEndLongClick(getItem(adapterPosition).res)
                    } else {
                        listener.showToastGuide()
                    }
                    isLongClick = false
                }
                // A press the list takes over for a scroll ends here, with no ACTION_UP.
                if (event?.action == MotionEvent.ACTION_CANCEL) isLongClick = false
                // Not consuming the touch lets the view's own handling still run, so the
                // long-click listener above can fire.
                return@setOnTouchListener false
            }
        }

        fun bindData(status: Boolean) {
            if (status) {
                itemView.findViewById<View>(R.id.iv_click).visibility = View.VISIBLE
            } else {
                itemView.findViewById<View>(R.id.iv_click).visibility = View.GONE
            }
        }
    }

    interface OnClickEffect {
        fun onStartLongClick(res: Int, color: Int)
        fun onEndLongClick(res: Int)
        fun showToastGuide()
    }

}
