/*
 * Contract for filling the injected fields of a MerchantApplication; SingletonC below implements
 * it, so the root component carries this method.
 */
package id.biz.manjifood.gateway;

public interface MerchantApplication_GeneratedInjector {
  void injectMerchantApplication(MerchantApplication merchantApplication);
}
