/*
 * Routes process lifecycle events to AppStateController, calling onStart for ON_START and onStop
 * for ON_STOP and ignoring every other event. Any-event dispatches return at once without calling
 * anything.
 */
package com.welvelix.common;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * 将生命周期事件分发到 AppStateController 的注解方法
 */
public class AppStateController_LifecycleAdapter implements GeneratedAdapter {

    final AppStateController mReceiver;

    AppStateController_LifecycleAdapter(AppStateController receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // With no logger the handler runs unconditionally. Otherwise it runs only if
            // approveCall returns true for the method name and call type 1.
            if (!hasLogger || logger.approveCall("onStart", 1)) {
                mReceiver.onStart();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onStop", 1)) {
                mReceiver.onStop();
            }
            return;
        }
    }
}
