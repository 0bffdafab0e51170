package com.ralrara.browser.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

public class ThreadWrapperTest {

    /** Toolbar.resetToDefaults runs on the worker itself: the blocked call must not wait for it. */
    @Test
    public void blockedCallFromTheWorkerRunsInline() {
        final ArrayList<Object> inner = new ArrayList<>();
        ThreadWrapper.executeInWorkerThreadBlocked(() -> {
            ThreadWrapper.executeInWorkerThreadBlocked(() -> "done", inner, 500);
            return null;
        }, new ArrayList<>(), 2000);

        assertEquals(Collections.singletonList("done"), inner);
    }
}
