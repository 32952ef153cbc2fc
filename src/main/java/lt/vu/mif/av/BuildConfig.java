package lt.vu.mif.av;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
