/*
 * Reports whether an extension button image download was decoded and applied.
 */
package com.ralrara.browser.toolbar;

public interface ExtensionDrawableDownloadListener {
	public void onDownloadResult(boolean isSuccess);

}
