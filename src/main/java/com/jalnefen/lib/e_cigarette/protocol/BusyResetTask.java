package com.jalnefen.lib.e_cigarette.protocol;

/**
 * Holds the handler it frees; each run only clears busy, so running it twice does no harm.
 */
final class BusyResetTask implements Runnable {

    private ProtocolHandler owner;

    BusyResetTask(ProtocolHandler module) {
        this.owner = module;
    }

    @Override
    public final void run() {
        // Lets sendCommand through again once the busy wait ends.
        owner.busy = false;
    }
}
