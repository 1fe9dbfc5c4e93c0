package expo.modules.sdcallvoip;

public final class R {
  private R() {}
}
