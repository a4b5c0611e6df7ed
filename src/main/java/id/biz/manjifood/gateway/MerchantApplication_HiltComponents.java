/*
 * Declares a Dagger component tree for the application, rooted at SingletonC, where each child
 * component is attached only through a builder module that names it as a subcomponent. The chain
 * runs from SingletonC to ActivityRetainedC and ServiceC, from ActivityRetainedC to ActivityC and
 * ViewModelC, from ActivityC to FragmentC and ViewC, and from FragmentC to ViewWithFragmentC. A
 * component can use the bindings of all its ancestors, so the component a module is listed in
 * decides where its bindings can be reached.
 */
package id.biz.manjifood.gateway;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;
import dagger.hilt.migration.DisableInstallInCheck;

import id.biz.manjifood.gateway.core.di.AppModule;
import id.biz.manjifood.gateway.feature.TerminalViewModel_HiltModules;
import id.biz.manjifood.gateway.listener.MerchantNotificationListener_GeneratedInjector;
import id.biz.manjifood.gateway.updates.AppUpdateViewModel_HiltModules;
import id.biz.manjifood.gateway.workers.SignalSyncWorker_HiltModule;

import javax.inject.Singleton;

public final class MerchantApplication_HiltComponents {
  /**
   * Only groups the nested component and module types, so it is never instantiated.
   */
  private MerchantApplication_HiltComponents() {
  }

  @dagger.Module(
      subcomponents = MerchantApplication_HiltComponents.ServiceC.class
  )
  @DisableInstallInCheck
  interface ServiceCBuilderModule {
    /**
     * Aliases ServiceC's own builder to the library's ServiceComponentBuilder, so code that asks
     * the parent for the general type, such as ServiceComponentManager through its entry point on
     * SingletonC, builds a ServiceC.
     */
    @Binds
    ServiceComponentBuilder bind(MerchantApplication_HiltComponents.ServiceC.Builder builder);
  }

  /**
   * Makes ViewModelC a child of ActivityRetainedC, the only component that lists this module.
   */
  @dagger.Module(
      subcomponents = MerchantApplication_HiltComponents.ViewModelC.class
  )
  @DisableInstallInCheck
  interface ViewModelCBuilderModule {
    /**
     * A request for ViewModelComponentBuilder resolves to ViewModelC.Builder, the same aliasing
     * used for services.
     */
    @Binds
    ViewModelComponentBuilder bind(MerchantApplication_HiltComponents.ViewModelC.Builder builder);
  }

  /**
   * Makes ActivityC a child of ActivityRetainedC, so every activity component sits under a
   * retained component and sees its bindings.
   */
  @dagger.Module(
      subcomponents = MerchantApplication_HiltComponents.ActivityC.class
  )
  @DisableInstallInCheck
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(MerchantApplication_HiltComponents.ActivityC.Builder builder);
  }

  /**
   * Makes ActivityRetainedC a direct child of SingletonC.
   */
  @dagger.Module(subcomponents = MerchantApplication_HiltComponents.ActivityRetainedC.class
  )
  @DisableInstallInCheck
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(
        MerchantApplication_HiltComponents.ActivityRetainedC.Builder builder);
  }

  /**
   * Makes FragmentC a child of ActivityC, so fragment components can use activity bindings.
   */
  @dagger.Module(
      subcomponents = MerchantApplication_HiltComponents.FragmentC.class
  )
  @DisableInstallInCheck
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(MerchantApplication_HiltComponents.FragmentC.Builder builder);
  }

  /**
   * Makes ViewWithFragmentC a child of FragmentC.
   */
  @dagger.Module(subcomponents = MerchantApplication_HiltComponents.ViewWithFragmentC.class
  )
  @DisableInstallInCheck
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(
        MerchantApplication_HiltComponents.ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed in ActivityC rather than FragmentC, so a plain ViewC sees activity bindings but no
   * fragment bindings.
   */
  @dagger.Module(subcomponents = MerchantApplication_HiltComponents.ViewC.class
  )
  @DisableInstallInCheck
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(MerchantApplication_HiltComponents.ViewC.Builder builder);
  }

  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          MerchantApplication_HiltComponents.ActivityRetainedCBuilderModule.class,
          MerchantApplication_HiltComponents.ServiceCBuilderModule.class,
          SignalSyncWorker_HiltModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements MerchantApplication_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Per-activity component. It injects MainActivity and exposes the activity view-model factory
   * entry points, plus the fragment and view builder entry points used to create its two children.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          MerchantApplication_HiltComponents.FragmentCBuilderModule.class,
          MerchantApplication_HiltComponents.ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    // Extends ActivityComponentBuilder so that ActivityCBuilderModule can bind it to that general
    // type.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Per-fragment component; its entry points give fragments their view-model factories and the
   * builder for views created with a fragment context.
   */
  @Subcomponent(
      modules = {
          MerchantApplication_HiltComponents.ViewWithFragmentCBuilderModule.class
      }
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Leaf component for views tied to a fragment; it lists no modules, so it adds no bindings
   * beyond those of its ancestors.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Leaf component for views tied only to an activity; like ViewWithFragmentC, it lists no
   * modules.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Component in which view models are built. The BindsModule halves for the two view models live
   * here, while their KeyModule halves sit one level up in ActivityRetainedC, so these bindings
   * can be reached only inside a ViewModelC.
   */
  @Subcomponent(
      modules = {
          AppUpdateViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          TerminalViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  @Subcomponent(
      modules = {
          AppUpdateViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          MerchantApplication_HiltComponents.ActivityCBuilderModule.class,
          MerchantApplication_HiltComponents.ViewModelCBuilderModule.class,
          TerminalViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Per-service component, a child of SingletonC; it performs members injection for
   * MerchantNotificationListener and installs no modules of its own.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent,
      MerchantNotificationListener_GeneratedInjector,
      GeneratedComponent {
    /**
     * Reached through ServiceComponentBuilder by way of the binding in ServiceCBuilderModule.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }
}
