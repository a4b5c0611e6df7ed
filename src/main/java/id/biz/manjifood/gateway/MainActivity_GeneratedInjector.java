package id.biz.manjifood.gateway;

/**
 * Entry point the activity component implements so Hilt can inject fields of MainActivity.
 */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
