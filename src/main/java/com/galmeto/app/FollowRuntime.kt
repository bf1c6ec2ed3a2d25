/*
 * Mutable follow state: a scroll Job, the last line index and a holding flag.
 */
package com.galmeto.app

import kotlinx.coroutines.Job

internal class FollowRuntime {
    var scrollJob: Job? = null
    var lastLine = -1
    var holding = false
}
