// Stand-in for the host's application helpers.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.Job

fun getApplication(): Application = ApplicationManager.getApplication()

/**
 * Unlike the platform's helper, this stub does not dispose the registration once the job
 * completes.
 */
fun Job.cancelOnDispose(disposable: Disposable) = Disposer.register(disposable, Disposable { cancel() })
