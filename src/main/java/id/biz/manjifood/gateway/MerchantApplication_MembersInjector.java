/*
 * Fills the workerFactory field of MerchantApplication, pulling a HiltWorkerFactory from a
 * provider at injection time rather than when this injector is built.
 */
package id.biz.manjifood.gateway;

import androidx.hilt.work.HiltWorkerFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class MerchantApplication_MembersInjector implements MembersInjector<MerchantApplication> {
  // Queried once on each injectMembers call; the injector itself never holds a factory.
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  public MerchantApplication_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
  }

  public static MembersInjector<MerchantApplication> create(
      Provider<HiltWorkerFactory> workerFactoryProvider) {
    return new MerchantApplication_MembersInjector(workerFactoryProvider);
  }

  @Override
  public void injectMembers(MerchantApplication instance) {
    injectWorkerFactory(instance, workerFactoryProvider.get());
  }

  // Static, so a caller that already has a factory can set the field directly; the assignment
  // makes no checks, so a null factory is stored as given.
  public static void injectWorkerFactory(MerchantApplication instance,
      HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }
}
