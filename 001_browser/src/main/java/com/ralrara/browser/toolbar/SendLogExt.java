package com.ralrara.browser.toolbar;

import android.view.Gravity;
import android.widget.Toast;

import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.utils.AnalyticsProvider;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.widget.HLTouchText;

/**
 * The built-in "Send Log" button: a press sends the analytics session's log to the toolbar logs
 * URL, then the button closes again.
 */
public class SendLogExt extends MenuExtension {
    private static final String TAG = SendLogExt.class.getName();

    public SendLogExt(MainActivity context, ExtensionConfig extension) {
        super(context, extension);
        MLog.enable(TAG);
    }

    @Override
    protected void init() {
        button = new HLTouchText(context);
        button.setGravity(Gravity.CENTER);
        button.setImageAndText(extensionConfig.getButtonImage(), extensionConfig.getLabel());
    }

    /**
     * Ending the session makes the provider post its log (RalraraAnalytics); the next session
     * opens at once, for the next press to send. super.show() first logs this press into the log
     * being sent.
     */
    @Override
    public void show(boolean isAuto) {
        super.show(isAuto);
        AnalyticsProvider provider = AnalyticsProvider.getProvider();
        boolean enabled = provider.isEnabled();
        MLog.i(TAG, "Sending log, analytics enabled: ", enabled);
        provider.endSession();
        provider.startSession();
        Toast.makeText(context, enabled ? "Sending log" : "Analytics is off: no log to send",
                Toast.LENGTH_SHORT).show();
        close();
    }
}
