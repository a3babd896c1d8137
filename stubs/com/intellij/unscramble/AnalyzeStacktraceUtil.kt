// Stand-in for the host's stack-trace analysis: its filters' extension point.
package com.intellij.unscramble

import com.intellij.execution.filters.Filter
import com.intellij.openapi.extensions.ExtensionPointName

object AnalyzeStacktraceUtil {
  val EP_NAME: ExtensionPointName<Filter> = ExtensionPointName.create("com.intellij.analyzeStacktraceFilter")
}
