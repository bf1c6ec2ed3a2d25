/*
 * Formats an epoch-millisecond time in the device's time zone as "yyyy-MM-dd HH:mm".
 */
package com.galmeto.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun fmtTime(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
