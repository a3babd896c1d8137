// Stand-in for the host's notifications manager: the client property marking notification balloons.
package com.intellij.notification.impl;

public final class NotificationsManagerImpl {
  public static final Object NOTIFICATION_BALLOON_FLAG = "NotificationsManagerImpl.balloon";
}
