/*
 * Derives ids that follow from another id by a fixed rule, so they need no storing.
 */
package app.privimex.android.widget;

/**
 * Ids the app derives from others rather than stores.
 */
final class SnodIds {

  private SnodIds() {}

  /** The id of an account's home board: {@code home-} followed by the user id. */
  static String homeBoard(String user) {
    return "home-" + user;
  }
}
