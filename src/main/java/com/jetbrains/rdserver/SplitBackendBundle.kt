package com.jetbrains.rdserver

import java.text.MessageFormat
import java.util.ResourceBundle

/** The backend's messages, from the messages/SplitBackendBundle resource bundle. */
object SplitBackendBundle {
  fun message(key: String, vararg params: Any): String =
    MessageFormat.format(ResourceBundle.getBundle("messages.SplitBackendBundle").getString(key), *params)
}
