/*
 * Holds a single integer list, with no size or value checks.
 */
package com.velromex.messages.config

data class Lights(val allOnAllOff: MutableList<Int>) {}
