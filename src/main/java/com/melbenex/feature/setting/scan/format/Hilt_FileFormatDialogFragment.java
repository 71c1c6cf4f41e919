package com.melbenex.feature.setting.scan.format;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandleSupport;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.viewmodel.MutableCreationExtras;

import com.melbenex.ui.dialogfragment.BaseDialogFragment;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Written by hand as Hilt's processor generates it for @AndroidEntryPoint FileFormatDialogFragment
 * (hilt-android 2.44), plus a shim for androidx fragment 1.3.6 (marked below): the fragment is
 * injected through FragmentC when attached, its context and layout inflater are Hilt's fragment
 * context wrappers, and its view models come from Hilt's factory. Like every Hilt fragment it must
 * be attached to a Hilt activity.
 */
public abstract class Hilt_FileFormatDialogFragment extends BaseDialogFragment implements GeneratedComponentManagerHolder {
  private ContextWrapper componentContext;

  private boolean disableGetContextFix;

  private volatile FragmentComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  Hilt_FileFormatDialogFragment() {
    super();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // fragment < 1.5 shim: Fragment 1.5+ does this itself before attaching; HiltViewModelFactory 2.44 needs it
    SavedStateHandleSupport.enableSavedStateHandles(this);
    initializeComponentContext();
    inject();
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    Preconditions.checkState(componentContext == null || FragmentComponentManager.findActivity(componentContext) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
    initializeComponentContext();
    inject();
  }

  private void initializeComponentContext() {
    if (componentContext == null) {
      // Note: The LayoutInflater provided by this componentContext may be different from super Fragment's because we getting it from base context instead of cloning from the super Fragment's LayoutInflater.
      componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
      // Hilt 2.44 reads this flag with FragmentGetContextFix.isFragmentGetContextFixDisabled(context).
      // The checked-in SingletonC has no FragmentGetContextFixEntryPoint, so the flag's value when
      // nothing binds it (an empty flag set: disabled) is set here.
      disableGetContextFix = true;
    }
  }

  @Override
  public Context getContext() {
    if (super.getContext() == null && !disableGetContextFix) {
      return null;
    }
    initializeComponentContext();
    return componentContext;
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
    return LayoutInflater.from(FragmentComponentManager.createContextWrapper(inflater, this));
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected FragmentComponentManager createComponentManager() {
    return new FragmentComponentManager(this);
  }

  @Override
  public final FragmentComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((FileFormatDialogFragment_GeneratedInjector) this.generatedComponent()).injectFileFormatDialogFragment(UnsafeCasts.<FileFormatDialogFragment>unsafeCast(this));
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    ViewModelProvider.Factory hilt =
        DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    // Hilt's own generated code returns `hilt` directly (fragment >= 1.5)
    return new ExtrasAddingFactory(hilt);
  }

  /**
   * fragment < 1.5 shim: fragment-ktx 1.3.6's viewModels() passes empty CreationExtras, while
   * HiltViewModelFactory 2.44 creates SavedStateHandles from CreationExtras; add the keys
   * Fragment 1.5+ provides.
   */
  private final class ExtrasAddingFactory implements ViewModelProvider.Factory {
    private final ViewModelProvider.Factory delegate;

    ExtrasAddingFactory(ViewModelProvider.Factory delegate) {
      this.delegate = delegate;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
      return create(modelClass, new MutableCreationExtras());
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass, @NonNull CreationExtras extras) {
      MutableCreationExtras e = new MutableCreationExtras(extras);
      if (e.get(SavedStateHandleSupport.SAVED_STATE_REGISTRY_OWNER_KEY) == null) {
        e.set(SavedStateHandleSupport.SAVED_STATE_REGISTRY_OWNER_KEY, Hilt_FileFormatDialogFragment.this);
      }
      if (e.get(SavedStateHandleSupport.VIEW_MODEL_STORE_OWNER_KEY) == null) {
        e.set(SavedStateHandleSupport.VIEW_MODEL_STORE_OWNER_KEY, Hilt_FileFormatDialogFragment.this);
      }
      Bundle args = getArguments();
      if (args != null && e.get(SavedStateHandleSupport.DEFAULT_ARGS_KEY) == null) {
        e.set(SavedStateHandleSupport.DEFAULT_ARGS_KEY, args);
      }
      return delegate.create(modelClass, e);
    }
  }
}
