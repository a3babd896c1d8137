// Stand-in for the generated protocol model of a UI control.
package com.jetbrains.ide.model.uiautomation

open class BeControl
