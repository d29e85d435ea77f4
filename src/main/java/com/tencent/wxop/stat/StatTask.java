/*
 * Packages one event, a request and two flags so that the manager's a call can run later, on
 * whatever thread executes this Runnable, with all four passed unchanged.
 */
package com.tencent.wxop.stat;

final class StatTask implements Runnable {
    final com.tencent.wxop.stat.a.d event;
    final t manager;
    final boolean force;
    final aj request;
    final boolean sync;

    StatTask(t statManager, com.tencent.wxop.stat.a.d statEvent, aj statRequest, boolean syncFlag, boolean forceFlag) {
        manager = statManager;
        event = statEvent;
        request = statRequest;
        sync = syncFlag;
        force = forceFlag;
    }

    public final void run() {
        manager.a(event, request, sync, force);
    }
}
