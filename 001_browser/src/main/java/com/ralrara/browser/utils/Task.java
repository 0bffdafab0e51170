package com.ralrara.browser.utils;

/** Work handed to ThreadWrapper. */
public interface Task {
    void execute();
}
