/*
 * Wires Hilt injection and view-model creation into ScanSettingActivity on an activity library
 * older than 1.5. Construction enables SavedStateHandle support and registers a context-available
 * listener that injects the activity a single time. A lazily built ActivityComponentManager
 * provides the component that the injector is cast from. Hilt's view-model factory is wrapped so
 * that missing saved-state owner, store owner and intent-extras keys are added before each
 * creation.
 */
package com.melbenex.feature.setting.scan.main;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandleSupport;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.viewmodel.MutableCreationExtras;

import com.melbenex.ui.activity.BaseActivity;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Written by hand as Hilt's processor generates it for @AndroidEntryPoint ScanSettingActivity
 * (hilt-android 2.44), plus a shim for androidx activity 1.3.1 (marked below): ScanSettingActivity is
 * injected through ActivityC when its context becomes available, and its view models come from
 * Hilt's factory.
 */
public abstract class Hilt_ScanSettingActivity extends BaseActivity implements GeneratedComponentManagerHolder {
  /**
   * Volatile so that a manager created under the lock in componentManager() is seen complete by
   * every thread.
   */
  private volatile ActivityComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  /**
   * Flipped before the injector runs, so repeated inject() calls do nothing.
   */
  private boolean injected = false;

  Hilt_ScanSettingActivity() {
    super();
    // Must run during construction: enableSavedStateHandles rejects a lifecycle past CREATED, and
    // the context listener has to be in place before onCreate dispatches it.
    _initHiltInternal();
  }

  private void _initHiltInternal() {
    // activity < 1.5 shim: ComponentActivity 1.5+ does this itself; HiltViewModelFactory 2.44 needs it
    SavedStateHandleSupport.enableSavedStateHandles(this);
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        // Called from ComponentActivity.onCreate, so ScanSettingActivity can use its injected
        // fields after calling super.onCreate.
        inject();
      }
    });
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected ActivityComponentManager createComponentManager() {
    return new ActivityComponentManager(this);
  }

  @Override
  public final ActivityComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          // Reached once per instance. Subclasses may override createComponentManager to supply a
          // different manager.
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    // The generated component has to implement ScanSettingActivity_GeneratedInjector, otherwise
    // the cast below fails with ClassCastException.
    if (!injected) {
      injected = true;
      ((ScanSettingActivity_GeneratedInjector) this.generatedComponent()).injectScanSettingActivity(UnsafeCasts.<ScanSettingActivity>unsafeCast(this));
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // View models annotated @HiltViewModel come from Hilt; all others fall through to the factory
    // supplied by super.
    ViewModelProvider.Factory hilt =
        DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    // Hilt's own generated code returns `hilt` directly (activity >= 1.5)
    return new ExtrasAddingFactory(hilt);
  }

  /**
   * activity < 1.5 shim: activity 1.3.1 (and its viewModels()) pass empty CreationExtras, while
   * HiltViewModelFactory 2.44 creates SavedStateHandles from CreationExtras; add the keys
   * ComponentActivity 1.5+ provides.
   */
  private final class ExtrasAddingFactory implements ViewModelProvider.Factory {
    private final ViewModelProvider.Factory delegate;

    ExtrasAddingFactory(ViewModelProvider.Factory delegate) {
      this.delegate = delegate;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
      // A request without extras starts from an empty set, which the two-argument create then
      // completes.
      return create(modelClass, new MutableCreationExtras());
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass, @NonNull CreationExtras extras) {
      // Works on a copy, leaving the passed extras untouched. Keys already present are never
      // overwritten.
      MutableCreationExtras e = new MutableCreationExtras(extras);
      if (e.get(SavedStateHandleSupport.SAVED_STATE_REGISTRY_OWNER_KEY) == null) {
        e.set(SavedStateHandleSupport.SAVED_STATE_REGISTRY_OWNER_KEY, Hilt_ScanSettingActivity.this);
      }
      if (e.get(SavedStateHandleSupport.VIEW_MODEL_STORE_OWNER_KEY) == null) {
        e.set(SavedStateHandleSupport.VIEW_MODEL_STORE_OWNER_KEY, Hilt_ScanSettingActivity.this);
      }
      // With no intent or no extras, the default-args key stays unset, so the SavedStateHandle
      // gets no initial values.
      Bundle args = getIntent() != null ? getIntent().getExtras() : null;
      if (args != null && e.get(SavedStateHandleSupport.DEFAULT_ARGS_KEY) == null) {
        e.set(SavedStateHandleSupport.DEFAULT_ARGS_KEY, args);
      }
      return delegate.create(modelClass, e);
    }
  }
}
