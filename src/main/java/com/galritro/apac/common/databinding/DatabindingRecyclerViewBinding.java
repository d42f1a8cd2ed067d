/*
 * Abstract binding for databinding_recycler_view holding three nullable variables, a ViewModel, a
 * View and a click listener, with getters here and setters left to the subclass. The inflate
 * overloads all end in ViewDataBinding.inflateInternal with this layout, and those without a
 * component argument pass DataBindingUtil.getDefaultComponent(). bind wraps an already inflated
 * view, relying on the binder mapper to produce the concrete subclass.
 */
package com.galritro.apac.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.ViewModel;

import com.galritro.apac.common.R;

public abstract class DatabindingRecyclerViewBinding extends ViewDataBinding {
  @Bindable
  protected ViewModel mTNViewModel;

  @Bindable
  protected View mTNRecyclerItem;

  @Bindable
  protected View.OnClickListener mTNOnClickHandler;

  protected DatabindingRecyclerViewBinding(Object _bindingComponent, View _root,
      int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setTNViewModel(@Nullable ViewModel TNViewModel);

  @Nullable
  public ViewModel getTNViewModel() {
    return mTNViewModel;
  }

  public abstract void setTNRecyclerItem(@Nullable View TNRecyclerItem);

  @Nullable
  public View getTNRecyclerItem() {
    return mTNRecyclerItem;
  }

  public abstract void setTNOnClickHandler(
      @Nullable View.OnClickListener TNOnClickHandler);

  @Nullable
  public View.OnClickListener getTNOnClickHandler() {
    return mTNOnClickHandler;
  }

  @NonNull
  public static DatabindingRecyclerViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static DatabindingRecyclerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DatabindingRecyclerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot follows LayoutInflater: when true, the inflated view is added to root.
    return ViewDataBinding.<DatabindingRecyclerViewBinding>inflateInternal(inflater, R.layout.databinding_recycler_view, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static DatabindingRecyclerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent the root's layout width and height attributes have no parent to be
    // resolved against, and the view stays detached.
    return ViewDataBinding.<DatabindingRecyclerViewBinding>inflateInternal(inflater, R.layout.databinding_recycler_view, null, false, component);
  }

  public static DatabindingRecyclerViewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DatabindingRecyclerViewBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast succeeds because the mapper builds DatabindingRecyclerViewBindingImpl when the
    // view's tag is layout/databinding_recycler_view_0; other tags make the mapper throw.
    return (DatabindingRecyclerViewBinding)bind(component, view, R.layout.databinding_recycler_view);
  }
}
