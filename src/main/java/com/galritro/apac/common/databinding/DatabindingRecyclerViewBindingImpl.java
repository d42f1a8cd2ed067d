/*
 * Concrete binding for databinding_recycler_view that only stores its three variables: the setters
 * assign fields without marking anything dirty, and executeBindings clears the dirty flags without
 * writing to any view. Construction maps the root, clears its layout tag, attaches the binding to
 * it and schedules one rebind.
 */
package com.galritro.apac.common.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.ViewModel;

import com.galritro.apac.common.BR;

public class DatabindingRecyclerViewBindingImpl extends DatabindingRecyclerViewBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes;

  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    sViewsWithIds = null;
  }


  @NonNull
  private final LinearLayout mboundView0;

  /**
   * Starts at -1 so every bit reads as pending until invalidateAll replaces it in the constructor.
   */
  private long mDirtyFlags = -1L;

  public DatabindingRecyclerViewBindingImpl(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    // With no includes and no ids, mapBindings returns just the root at index 0; the 1 is the
    // number of views to collect.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
  }
  private DatabindingRecyclerViewBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0);
    // The root must be a LinearLayout, or this cast throws ClassCastException.
    this.mboundView0 = (LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 0x8L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    if (BR.TNViewModel == variableId) {
      setTNViewModel((ViewModel) variable);
    }
    else if (BR.TNRecyclerItem == variableId) {
      setTNRecyclerItem((View) variable);
    }
    else if (BR.TNOnClickHandler == variableId) {
      setTNOnClickHandler((View.OnClickListener) variable);
    }
    else {
      variableSet = false;
    }
      return variableSet;
  }

  @Override
  public void setTNViewModel(@Nullable ViewModel TNViewModel) {
    this.mTNViewModel = TNViewModel;
  }

  @Override
  public void setTNRecyclerItem(@Nullable View TNRecyclerItem) {
    this.mTNRecyclerItem = TNRecyclerItem;
  }

  @Override
  public void setTNOnClickHandler(@Nullable View.OnClickListener TNOnClickHandler) {
    this.mTNOnClickHandler = TNOnClickHandler;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Zero observable local fields were registered in the constructor, so there is nothing to
    // react to.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
}
