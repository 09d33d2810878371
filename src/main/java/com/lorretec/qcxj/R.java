package com.lorretec.qcxj;

public final class R {
  private R() {}

  public static final class drawable {
    public static int push = 2131165651;
    public static int icon = 2131165373;
    public static int splash = 2131165667;

    private drawable() {}
  }

  public static final class style {
    public static int DCloudActivityTheme = 2131755179;

    private style() {}
  }

  public static final class string {
    public static int app_name = 2131689505;

    private string() {}
  }
}
