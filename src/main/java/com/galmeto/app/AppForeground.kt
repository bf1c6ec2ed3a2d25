/*
 * Keeps whether the activity is visible, as MainActivity reports it from onStart and onStop.
 */
package com.galmeto.app

object AppForeground {
    @Volatile var visible: Boolean = false
        private set

    fun setVisible(visible: Boolean) {
        this.visible = visible
    }
}
