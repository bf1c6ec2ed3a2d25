/*
 * Escapes the LIKE wildcards % and _, and the escape character itself, with a backslash so that a
 * search matches the typed text literally.
 */
package com.galmeto.app

fun escapeLike(q: String): String =
    q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
