package id.biz.manjifood.gateway;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base of MerchantApplication: builds the singleton component of the committed tree and injects
 * the application once, before its own onCreate runs.
 */
public abstract class Hilt_MerchantApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  // The component is built lazily, on the first generatedComponent() call.
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerMerchantApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_MerchantApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((MerchantApplication_GeneratedInjector) generatedComponent()).injectMerchantApplication(UnsafeCasts.<MerchantApplication>unsafeCast(this));
    }
  }
}
