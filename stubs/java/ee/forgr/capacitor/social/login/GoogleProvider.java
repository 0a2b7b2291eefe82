/*
 * Stand-in for the SocialLogin plugin's Google provider (a sign-in service, not rebuilt here): the
 * range of request codes its sign-in results come back with, MIN inclusive, MAX exclusive.
 */
package ee.forgr.capacitor.social.login;

public class GoogleProvider {
  public static final int REQUEST_AUTHORIZE_GOOGLE_MIN = 9000;
  public static final int REQUEST_AUTHORIZE_GOOGLE_MAX = 9100;
}
