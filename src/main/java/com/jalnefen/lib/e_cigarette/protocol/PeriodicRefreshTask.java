/*
 * Self-repeating job: each run asks the owner for status with true, then reposts itself on the
 * owner's handler.
 */
package com.jalnefen.lib.e_cigarette.protocol;

final class PeriodicRefreshTask implements Runnable {
    private ProtocolHandler owner;

    PeriodicRefreshTask(ProtocolHandler module) {
        this.owner = module;
    }

    @Override
    public final void run() {
        owner.requestStatus(true);
        // Reschedules itself every 4 seconds.
        owner.handler.postDelayed(this, 4000L);
    }
}
