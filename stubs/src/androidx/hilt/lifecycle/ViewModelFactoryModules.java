// Stand-in for ViewModelFactoryModules of androidx.hilt:hilt-lifecycle-viewmodel (androidx.hilt.lifecycle), which no registry serves.
package androidx.hilt.lifecycle;

import dagger.Module;

/**
 * The checked-in MainApplication_HiltComponents lists these two modules. They provide nothing:
 * hilt-android 2.44 itself gives activities and fragments their view-model factories
 * (HiltWrapper_DefaultViewModelFactories_ActivityModule, HiltWrapper_HiltViewModelFactory_ViewModelModule
 * and DefaultViewModelFactories), so any binding here would be bound twice.
 */
public final class ViewModelFactoryModules {

    private ViewModelFactoryModules() {
    }

    /** Listed in ActivityC. */
    @Module
    public abstract static class ActivityModule {
        private ActivityModule() {
        }
    }

    /** Listed in FragmentC. */
    @Module
    public static final class FragmentModule {
        private FragmentModule() {
        }
    }
}
