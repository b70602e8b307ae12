package expo.modules.photostashuploader;

public final class R {
  private R() {}
}
