/*
 * Preference file name and keys shared by the settings screen and LauncherService, the action
 * value that means launching a chosen app, and the notification timeout.
 */
package org.solvidor.headset_launcher;

public final class Constants {
  /**
   * In seconds; callers multiply by 1000 for Handler and timer delays.
   */
  public static final int NOTIFICATION_TIMEOUT = 10;
  public static final String ACTION_LAUNCH = "LAUNCH";

  // Preferences name.
  public static final String PREFERENCES_NAME = "HeadsetLauncher";
  public static final String ACTION = "Action";
  public static final String ACTION_2 = "Action2";
  public static final String ACTION_3 = "Action3";
  public static final String APPLICATION = "Application";
  public static final String APPLICATION_2 = "Application2";
  public static final String APPLICATION_3 = "Application3";
  public static final String MULTICLICK_TIMEOUT = "MulticlickTimeout";
  public static final String UNLOCK_SCREEN = "UnlockScreen";
  public static final String SHOW_NOTIFICATION = "ShowNotification";

  private Constants() {}
}
