/*
 * Runs once per post: requests status with false, then calls the owner's scheduleTimeout, without
 * reposting itself.
 */
package com.jalnefen.lib.e_cigarette.protocol;

final class UpdateTask implements Runnable {
    private ProtocolHandler owner;

    UpdateTask(ProtocolHandler module) {
        this.owner = module;
    }

    @Override
    public final void run() {
        owner.requestStatus(false);
        owner.scheduleTimeout();
    }
}
