/*
 * Result of ExtensionConfigParser.parseExtensionConfig, pairing the config built from the parsed
 * values with the stored config it replaces (null for a new one), the update flag and the raw row
 * values.
 */
package com.ralrara.browser.toolbar.sync;

import android.content.ContentValues;

import com.ralrara.browser.toolbar.ExtensionConfig;

public class ExtensionDO {

	public ExtensionConfig newExtConfig;
	public ExtensionConfig existingExtConfig;
	public boolean update;
	public ContentValues contentValues;

	public ExtensionDO(boolean update, ExtensionConfig newExtConfig, ExtensionConfig existingExtConfig, ContentValues contentValues) {

		this.update = update;
		this.newExtConfig = newExtConfig;
		this.existingExtConfig = existingExtConfig;
		this.contentValues = contentValues;
	}

}
