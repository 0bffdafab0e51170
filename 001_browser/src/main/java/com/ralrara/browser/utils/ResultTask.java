package com.ralrara.browser.utils;

/** Work handed to ThreadWrapper.executeInWorkerThreadBlocked; its result is returned to the caller. */
public interface ResultTask {
    Object execute();
}
