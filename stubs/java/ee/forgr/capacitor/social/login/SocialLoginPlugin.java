/*
 * Stand-in for the SocialLogin plugin (a sign-in service, not rebuilt here): it keeps the Google
 * sign-in result it was handed and signs nobody in.
 */
package ee.forgr.capacitor.social.login;

import android.content.Intent;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SocialLogin")
public class SocialLoginPlugin extends Plugin {
  public volatile int lastRequestCode = -1;
  public volatile Intent lastIntent;

  public void handleGoogleLoginIntent(int requestCode, Intent intent) {
    lastRequestCode = requestCode;
    lastIntent = intent;
  }
}
