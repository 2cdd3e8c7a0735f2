// Stand-in for the Flutter engine (io.flutter.embedding.engine): no Dart VM or renderer, only the
// messenger that the channels use and the plugins, attached to the engine and to the activity.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final Plugins plugins;

  public FlutterEngine(Context context) {
    plugins = new Plugins(new FlutterPlugin.FlutterPluginBinding(
        context.getApplicationContext(), dartExecutor.getBinaryMessenger()));
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public Plugins getPlugins() {
    return plugins;
  }

  public static class Plugins {
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private ActivityPluginBinding activityBinding;

    Plugins(FlutterPlugin.FlutterPluginBinding pluginBinding) {
      this.pluginBinding = pluginBinding;
    }

    public void add(FlutterPlugin plugin) {
      // A plugin whose class was already added is attached again in this stub, while Flutter
      // ignores such a duplicate and keeps the first.
      plugins.add(plugin);
      plugin.onAttachedToEngine(pluginBinding);
      if (activityBinding != null && plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
      }
    }

    public void attachToActivity(Activity activity) {
      // A second attach replaces the binding without detaching plugins from the earlier activity,
      // which Flutter does first.
      activityBinding = new ActivityPluginBinding(activity);
      for (FlutterPlugin plugin : plugins) {
        if (plugin instanceof ActivityAware) {
          ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
      }
    }

    /** The binding of the attached activity, null when none is attached. */
    public ActivityPluginBinding getActivityPluginBinding() {
      return activityBinding;
    }

    public void removeAll() {
      for (FlutterPlugin plugin : plugins) {
        if (activityBinding != null && plugin instanceof ActivityAware) {
          ((ActivityAware) plugin).onDetachedFromActivity();
        }
        plugin.onDetachedFromEngine(pluginBinding);
      }
      activityBinding = null;
      plugins.clear();
    }
  }
}
