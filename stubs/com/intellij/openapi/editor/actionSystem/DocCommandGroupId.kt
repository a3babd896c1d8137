// Stand-in for the host's command group of a document's edits.
package com.intellij.openapi.editor.actionSystem

class DocCommandGroupId
