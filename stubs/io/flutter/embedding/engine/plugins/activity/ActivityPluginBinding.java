// Stand-in for Flutter's ActivityPluginBinding (io.flutter.embedding.engine.plugins.activity):
// the activity that the plugins are attached to, and the listeners they add. Results are handed
// to every listener, as the engine does.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;
import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
  private final Activity activity;
  /**
   * A list keeps a listener added twice and calls it twice, while Flutter keeps listeners in sets.
   */
  private final List<RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
  private final List<ActivityResultListener> activityResultListeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  /**
   * This stub has no remove methods, which Flutter's binding has.
   */
  public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
    permissionListeners.add(listener);
  }

  public void addActivityResultListener(ActivityResultListener listener) {
    activityResultListeners.add(listener);
  }

  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean handled = false;
    for (RequestPermissionsResultListener listener : new ArrayList<>(permissionListeners)) {
      handled = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
    }
    return handled;
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    boolean handled = false;
    for (ActivityResultListener listener : new ArrayList<>(activityResultListeners)) {
      handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
    }
    return handled;
  }
}
