// Stand-in for the host's presentation of a target: the text it is shown by.
package com.intellij.platform.backend.presentation

class TargetPresentation(val presentableText: String)
