/*
 * Builds a binding object from a layout id and a tagged root view for one layout,
 * databinding_recycler_view, and translates layout tags and variable ids. getDataBinder maps the
 * resource id to a private small integer, checks the root's tag, then constructs
 * DatabindingRecyclerViewBindingImpl; getLayoutId maps tag text back to the resource id. All
 * lookups read static tables filled once, and collectDependencies supplies the base adapters
 * mapper.
 */
package com.galritro.apac.common;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.galritro.apac.common.databinding.DatabindingRecyclerViewBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_DATABINDINGRECYCLERVIEW = 1;

  /**
   * SparseIntArray.get returns 0 for a missing key, so local ids start at 1 and 0 means the layout
   * is not handled here.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.databinding_recycler_view, LAYOUT_DATABINDINGRECYCLERVIEW);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_DATABINDINGRECYCLERVIEW: {
          // Example: the recycler view layout id gives 1; a root tagged
          // layout/databinding_recycler_view_0 gets a new binding, and any other tag throws.
          if ("layout/databinding_recycler_view_0".equals(tag)) {
            return new DatabindingRecyclerViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for databinding_recycler_view is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Only the tag's presence is checked here; null is returned for every id.
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // Unknown tags give 0, matching the not-handled value above.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Null for ids outside 0 to 3.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Nested holders are initialized on first access, so these tables are built only when a lookup
   * needs them.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "TNOnClickHandler");
      sKeys.put(2, "TNRecyclerItem");
      sKeys.put(3, "TNViewModel");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(1);

    static {
      sKeys.put("layout/databinding_recycler_view_0", R.layout.databinding_recycler_view);
    }
  }
}
