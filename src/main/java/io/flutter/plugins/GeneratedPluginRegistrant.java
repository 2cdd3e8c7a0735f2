package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine; a Flutter build generates this file.
 */
public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new downloader.MsDownloaderPlugin());
    flutterEngine.getPlugins().add(new app.files.MisaUtilsPlugin());
    flutterEngine.getPlugins().add(new plugin.MsPdfHelperPlugin());
    flutterEngine.getPlugins().add(new permission.PermissionPlugin());
  }
}
