/*
 * A Robolectric test shows that the generic list adapter inflates each row through data binding,
 * using the view type as the layout. It also checks that each row's binding gets its item, the
 * view model and the click handler given to the adapter. A small subclass supplies the item
 * comparison and the view type, and a RecyclerView in a live activity lays out two rows.
 */
package com.galritro.apac.common.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galritro.apac.common.R
import com.galritro.apac.common.databinding.DatabindingRecyclerViewBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TNRecyclerViewAdapterTest {

    /**
     * Items are Views compared by identity, so every item is distinct from every other; the layout
     * id returned as view type is what the adapter inflates, as the binding lookup below shows.
     */
    private class Rows(onClick: View.OnClickListener, viewModel: ViewModel) : TNRecyclerViewAdapter<View>(
        object : DiffUtil.ItemCallback<View>() {
            override fun areItemsTheSame(oldItem: View, newItem: View) = oldItem === newItem
            override fun areContentsTheSame(oldItem: View, newItem: View) = oldItem === newItem
        }, onClick, viewModel) {
        override fun getItemViewType(position: Int) = R.layout.databinding_recycler_view
    }

    @Test
    fun bindsItsItemsThroughTheDataBindingLayoutAndItsClickHandlerFires() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val clicked = mutableListOf<View>()
        val viewModel = object : ViewModel() {}
        val items = listOf(TextView(activity), TextView(activity))
        val recyclerView = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        recyclerView.adapter = Rows(View.OnClickListener { clicked.add(it) }, viewModel).apply { submitList(items) }
        activity.setContentView(recyclerView)
        // Runs the pending layout pass so both rows are attached before they are counted.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(2, recyclerView.childCount)
        // The second row, to show the binding holds the item at its own position and not the first
        // one.
        val row = recyclerView.getChildAt(1)
        val binding = DataBindingUtil.getBinding<DatabindingRecyclerViewBinding>(row)!!
        assertSame(items[1], binding.tnRecyclerItem)
        assertSame(viewModel, binding.tnViewModel)
        // Calls the bound handler directly, showing the adapter passed the given listener through
        // unchanged.
        binding.tnOnClickHandler!!.onClick(row)
        assertEquals(listOf(row), clicked)
    }
}
