/*
 * Holds hours, minutes and seconds as separate strings in one value.
 */
package com.melbenex.util

data class TimeInfo(val hours: String, val minutes: String, val seconds: String)
