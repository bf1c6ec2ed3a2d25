package com.galmeto.app

/**
 * Which line to shade for [poemId], given an engine event reporting [engineLine] for
 * [enginePoemId]. No highlight (-1) when there is no engine poem or the event
 * is for a different poem.
 */
fun highlightLine(poemId: Int, enginePoemId: Int?, engineLine: Int): Int =
    if (enginePoemId != null && enginePoemId == poemId) engineLine else -1
