package id.biz.manjifood.gateway;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_terminal = 2131165190;
    public static int nav_home = 2131165191;
    public static int nav_listener = 2131165192;
    public static int nav_payments = 2131165193;
    public static int nav_settings = 2131165194;
  }

  public static final class font {
    private font() {}
    public static int manji_body = 2131230720;
    public static int manji_display = 2131230721;
  }

  public static final class style {
    private style() {}
    public static int Theme_Merchant = 2131558410;
  }

  public static final class xml {
    private xml() {}
    public static int update_paths = 2131689472;
  }
}
