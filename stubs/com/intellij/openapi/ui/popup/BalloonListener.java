// Stand-in for the host's listener of shown balloons, published on the message bus.
package com.intellij.openapi.ui.popup;

import com.intellij.util.messages.Topic;

public interface BalloonListener {
  Topic<BalloonListener> TOPIC = new Topic<>(BalloonListener.class);

  void balloonShown(Balloon balloon);
}
