/*
 * Declares an empty Activity subclass that adds no behaviour of its own.
 */
package com.ralrara.browser.toolbar;

import android.app.Activity;

public class BaseActivity extends Activity {}
