/*
 * Holds no members, and its private constructor allows no outside instances.
 */
package com.jetbrains.rdserver.session

class ConnectionCompanion private constructor()
