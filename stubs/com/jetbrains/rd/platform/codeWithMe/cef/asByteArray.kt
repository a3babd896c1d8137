// Stand-in for the rd platform's helper: the bytes of a request's posted data.
package com.jetbrains.rd.platform.codeWithMe.cef

import org.cef.network.CefPostData
import java.io.ByteArrayOutputStream

fun CefPostData?.asByteArray(): ByteArray? {
  val elements = this?.elements ?: return null
  return ByteArrayOutputStream().also { out -> elements.forEach(out::write) }.toByteArray()
}
