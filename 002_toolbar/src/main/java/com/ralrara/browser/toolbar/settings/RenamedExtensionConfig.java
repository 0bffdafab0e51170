/*
 * Pairs an extension config with the label it had before its first rename in the dialog, so the
 * rename can be applied or reverted.
 */
package com.ralrara.browser.toolbar.settings;

import com.ralrara.browser.toolbar.ExtensionConfig;

public class RenamedExtensionConfig {
	public RenamedExtensionConfig(ExtensionConfig ext, String label) {
		this.origLabel = label;
		this.extConfig = ext;
	}
	private String origLabel;
	private ExtensionConfig extConfig;
	
	public String getOrigLabel() {
		return origLabel;
	}
	public ExtensionConfig getExtConfig() {
		return extConfig;
	}
}
