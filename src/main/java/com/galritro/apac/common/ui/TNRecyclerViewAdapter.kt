/*
 * A generic ListAdapter whose view type doubles as a data-binding layout id. Subclasses return a
 * layout resource from getItemViewType, onCreateViewHolder inflates it with DataBindingUtil, and
 * each holder binds its item to fixed binding variables, along with an optional view model, click
 * handler and lifecycle owner. The DiffUtil callback supplied by the caller decides which items
 * changed when submitList is called.
 */
package com.galritro.apac.common.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.galritro.apac.common.BR

/**
 * Adapter returning int layout ids+type from [getItemViewType]
 */
abstract class TNRecyclerViewAdapter<T>(
    diffCallback: DiffUtil.ItemCallback<T>,
    private val onClickHandler: View.OnClickListener? = null,
    private val viewModel: ViewModel? = null,
    private val lifecycleOwner: LifecycleOwner? = null
) : ListAdapter<T, TNRecyclerViewAdapter.DataBindingViewHolder<T>>(diffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataBindingViewHolder<T> {
        val layoutInflater = LayoutInflater.from(parent.context)
        // viewType is used as the layout resource id, so each value returned by getItemViewType
        // has to be a data-binding layout.
        val binding = DataBindingUtil.inflate<ViewDataBinding>(layoutInflater, viewType, parent, false)
        return DataBindingViewHolder(binding, onClickHandler, viewModel, lifecycleOwner)
    }

    override fun onBindViewHolder(holder: DataBindingViewHolder<T>, position: Int) {
        holder.bind(getItem(position))
    }

    class DataBindingViewHolder<T>(
        private val binding: ViewDataBinding,
        private val onClickHandler: View.OnClickListener?,
        private val viewModel: ViewModel?,
        private val lifecycleOwner: LifecycleOwner?
    ) : RecyclerView.ViewHolder(binding.root) {

        init {
            binding.root.tag = this.binding.root
        }

        fun bind(item: T) {
            binding.setVariable(BR.TNRecyclerItem, item)
            viewModel?.let { vm -> binding.setVariable(BR.TNViewModel, vm) }
            onClickHandler?.let { clickHandler -> binding.setVariable(BR.TNOnClickHandler, clickHandler) }
            lifecycleOwner?.let { owner -> binding.lifecycleOwner = owner }
            // Forces the bindings to apply now rather than on the next frame, so the row shows its
            // new item before RecyclerView measures it.
            binding.executePendingBindings()
        }
    }
}
