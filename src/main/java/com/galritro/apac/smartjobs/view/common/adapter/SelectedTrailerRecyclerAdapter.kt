/*
 * Lists the chosen trailers in a RecyclerView, one row per trailer, each with a remove button.
 * Pressing remove only passes that trailer to SelectedTrailerListener.onRemove. The list itself
 * changes only through addTrailer and removeTrailer or direct edits to the public trailerList.
 * Both methods redraw every row with notifyDataSetChanged.
 */
package com.galritro.apac.smartjobs.view.common.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galritro.apac.smartjobs.R
import com.galritro.apac.smartjobs.model.Trailer

class SelectedTrailerRecyclerAdapter (val trailerList: MutableList<Trailer> = mutableListOf(),
                                      private val selectedTrailerListener: SelectedTrailerListener
) : RecyclerView.Adapter<SelectedTrailerRecyclerAdapter.SelectedTrailerViewHolder>() {

    /**
     * Receives the trailer whose remove button was pressed.
     */
    interface SelectedTrailerListener {
        fun onRemove(trailer: Trailer)
    }

    /**
     * Duplicates are allowed, and the whole list is rebound rather than one inserted row animated.
     */
    fun addTrailer(trailer: Trailer) {
        trailerList.add(trailer)
        notifyDataSetChanged()
    }

    /**
     * MutableList.remove drops only the first equal element and does nothing when none matches.
     */
    fun removeTrailer(trailer: Trailer) {
        trailerList.remove(trailer)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectedTrailerViewHolder {
        return SelectedTrailerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.selected_trailer_item, parent, false))
    }

    override fun getItemCount(): Int = trailerList.size

    override fun onBindViewHolder(holder: SelectedTrailerViewHolder, position: Int) {
        holder.bind(trailerList[position], selectedTrailerListener)
    }

    class SelectedTrailerViewHolder constructor(private val selectedTrailerView: View)
        : RecyclerView.ViewHolder(selectedTrailerView) {

        /**
         * Binding sets a new click listener each time, so a recycled row reports the trailer it
         * now shows. For example, name T1, registration ABC123 and state VIC display as "T1
         * [ABC123 - VIC]".
         */
        fun bind(trailer: Trailer, selectedTrailerListener: SelectedTrailerListener) {
            selectedTrailerView.findViewById<TextView>(R.id.selected_trailer_text_view).text =
                    trailer.name + " [" + trailer.registration + " - " + trailer.registrationState + "]"

            selectedTrailerView.findViewById<ImageButton>(R.id.selected_trailer_remove_btn).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            selectedTrailerListener.onRemove(trailer)
                        }
                    }
            )
        }
    }
}
