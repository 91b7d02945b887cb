/*
 * Walks the order list, redraws each unpaid row that has a deadline, and reposts itself on the
 * activity's handler each second until no such row remains or one expires, at which point a list
 * reload takes over.
 */
package com.solvotra.qudou.ui.user

/** Refreshes the countdown of unpaid orders every second and reloads the list once one expires. */
class CountdownRunnable(val activity: OrderActivity) : Runnable {

    override fun run() {
        var isDownTimer = false
        var isFinish = false
        activity.adapter.listData.forEachIndexed { index, data ->
            if (data.status == "2") {
                if (data.expire_at > 0L) {
                    isDownTimer = true
                    // expire_at is in seconds, so it is scaled to milliseconds before being
                    // compared with the clock.
                    val result = System.currentTimeMillis() - data.expire_at * 1000
                    if (result >= 0)
                        isFinish = true

                    activity.runOnUiThread { activity.adapter.notifyItemChanged(index) }
                }
            }
        }

        if (isDownTimer) {
            if (isFinish) {
                activity.loadData._refreshData()
            } else {
                activity.handler.postDelayed(this, 1000)
            }
        }
    }
}
