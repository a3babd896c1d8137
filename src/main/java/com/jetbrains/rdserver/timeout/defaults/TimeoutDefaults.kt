/*
 * Declares an empty class whose private constructor blocks instantiation from outside the class.
 */
package com.jetbrains.rdserver.timeout.defaults

class TimeoutDefaults private constructor()
