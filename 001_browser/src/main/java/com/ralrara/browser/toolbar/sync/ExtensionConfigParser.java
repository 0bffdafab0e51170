/*
 * Turns one button DO into an ExtensionDO that holds the row values for an extension to be added
 * or updated, or returns null when the button should be skipped. parseExtensionConfig first
 * validates the attributes, then rejects a button whose signature matches the stored one or whose
 * target SDK major version differs from the client. It then copies every attribute into a
 * ContentValues and overlays derived columns: timestamps, preserved position and enabled state,
 * description, comma-joined categories, suffixes and ad params, the expiry date, and the icon
 * nearest the device density. The getters and parseIconUrls only read from the button and write
 * into that shared ContentValues.
 */
package com.ralrara.browser.toolbar.sync;

import android.content.ContentValues;
import android.content.Context;
import android.util.DisplayMetrics;

import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.toolbar.ExtensionConfigManager;
import com.ralrara.browser.utils.DO;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.SoftwareVersion;
import com.ralrara.browser.utils.StringUtils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class ExtensionConfigParser {
	
	private static final String TAG = ExtensionConfigParser.class.getName();
	
	private static final String ATTR_BUTTON_SUFFIX = "suffix";
	private static final String ATTR_NAME = "name";	
	private static final String ATTR_VALUE = "value";
	private static final String ATTR_ICON_URL = "url";
	private static final String ATTR_ICON_DPI = "dpi";
	private static final String ATTR_ICON_LOCAL = "local";
	private static final String ATTR_ICON_CHECKSUM = "checksum";
	
	private static final String ELE_BUTTON_DOMAINS = "domains";
	private static final String ELE_BUTTON_DOMAIN = "domain";
	private static final String ELE_BUTTON_CATEGORIES = "buttoncategories";
	private static final String ELE_BUTTON_CATEGORY = "buttoncategory";
	private static final String ELE_BUTTON_ADPARAMS = "adsparams";
	private static final String ELE_BUTTON_ADPARAM = "adsparam";
	private static final String ELE_BUTTON_ICONS = "icons";
	private static final String ELE_BUTTON_ICON = "icon";
	
	/**
	 * Any exception thrown anywhere in the parse is logged and turned into a null return, so
	 * callers see a malformed button the same way as a skipped one. For example, a non-numeric id
	 * or icon dpi makes parseInt throw, and the result is null.
	 */
	public static ExtensionDO parseExtensionConfig(Context context, DO button) {
		try {

			MLog.enable(TAG);

			MLog.i(TAG, "Button: ", button);

			Map<String, String> buttonAttributes = button.getAttributes();
			// The "id" attribute, when present, is the key of an already stored config; its
			// absence means the button is treated as new.
			String dbIdStr = buttonAttributes.get("id");

			ExtensionConfig extConfig = null;

			if (dbIdStr != null) {
				extConfig = ExtensionConfigManager.getInstance().getExtensionConfig(Integer.parseInt(dbIdStr));
			}

			String name = buttonAttributes.get("name");

			if (extConfig != null) {
				MLog.i(TAG, "Comparing with existing button ", extConfig.getName(), " label ", extConfig.getLabel(),
						" signature ", extConfig.getSignature(), " checksum ", extConfig.getPluginChecksum());
			}

			String type = buttonAttributes.get("type");
			String pluginChecksum = buttonAttributes.get("pluginchecksum");
			String signature = buttonAttributes.get("signature");

			// This check runs before the signature comparison, so a button failing validation is
			// rejected even when a stored config exists.
			if (fieldsInvalid(name, type, pluginChecksum, signature)) {
				return null;
			}

			// A signature that matches the stored one, ignoring case, means the definition is
			// unchanged, so nothing is written and null is returned.
			if (extConfig != null && extConfig.getSignature().equalsIgnoreCase(buttonAttributes.get("signature"))) {
				MLog.i(TAG, "Found same signature for : ", name, ", skipping for update");
				return null;
			}

			String targetSdkVer = buttonAttributes.get("targetsdkversion");

			// Only the major component is compared, so a plugin targeting another minor version of
			// the client's major SDK is accepted; a blank or missing value skips the check
			// entirely.
			if (targetSdkVer != null && !targetSdkVer.trim().equals("")) {
				SoftwareVersion targetPluginVer = new SoftwareVersion(targetSdkVer);

				if (targetPluginVer.getMajor() != ConfigConsts.SDK_VERSION.getMajor()) {

					MLog.e(TAG, "SDK version mismatch. Plugin has sdkver: ", targetPluginVer,
							" while client is having: ", ConfigConsts.SDK_VERSION);
					return null;
				}
			}

			boolean update = false;

			if (extConfig != null) {
				MLog.i(TAG, "Updating extension ", name);
				update = true;
			} else {
				MLog.i(TAG, "Adding new extension ", name);
			}

			ContentValues values = new ContentValues();

			Date date = new Date();
			// The timestamp uses the device's default time zone and goes into createdat for a new
			// row or updatedat for an update, never both.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String dateStr = dateFormat.format(date);

			if (!update) {
				values.put("createdat", dateStr);
			} else {
				values.put("updatedat", dateStr);
			}

			String content = buttonAttributes.get("content");

			if (content != null) {
				MLog.i(TAG, "Content: ", content);
				buttonAttributes.put("content", content);
			}

			// Every attribute is copied verbatim under its own key as a string column; the puts
			// that follow overwrite any attribute with the same key, such as position, enabled,
			// category or suffix.
			for (String attrKey : buttonAttributes.keySet()) {
				values.put(attrKey, buttonAttributes.get(attrKey));
			}

			// old values
			if (update) {
				// The user's position and enabled state are taken from the stored config,
				// replacing whatever the incoming attributes said.
				values.put("position", String.valueOf(extConfig.getPosition()));
				values.put("enabled", extConfig.isEnabled() ? 1 : 0);
			}

			DO descriptionElement = button.getElementByName("description");

			if (descriptionElement != null) {
				values.put("description", descriptionElement.getText());
			}

			DO buttonCategoryElement = button.getElementByName(ELE_BUTTON_CATEGORIES);

			if (buttonCategoryElement != null) {

				ArrayList<String> categories = getCategories(buttonCategoryElement.getElements(),
						ELE_BUTTON_CATEGORY);

				String categoryStr = null;

				// An empty category list stores an explicit null rather than an empty string; two
				// categories a and b become "a,b".
				if (categories.size() > 0) {
					categoryStr = StringUtils.getString(categories, ",");
				}

				MLog.i(TAG, "Category String: ", categoryStr);

				values.put("category", categoryStr);

			}

			String matchingRule = buttonAttributes.get("matchingrule");

			// Suffixes are read only when matchingrule is "suffix", ignoring case; otherwise the
			// suffix column is not touched here and keeps any copied attribute value.
			if (matchingRule != null && matchingRule.equalsIgnoreCase(ATTR_BUTTON_SUFFIX)) {

				String suffixStr = null;

				DO suffixElement = button.getElementByName(ELE_BUTTON_DOMAINS);

				if (suffixElement != null) {
					ArrayList<String> suffixes = getSuffixes(suffixElement.getElements(), ELE_BUTTON_DOMAIN);

					if (suffixes.size() > 0) {
						suffixStr = StringUtils.getString(suffixes, ",");
					}
				}

				MLog.i(TAG, "Suffix String: ", suffixStr);
				values.put("suffix", suffixStr);

			}
			
			String exprDate = buttonAttributes.get("exprdate");
			MLog.i(TAG,"Expiration from XML (sec) '",exprDate, "' name: ", name);
			// The log labels the incoming value as seconds, and it is passed through
			// checkConvertSecToMillis before being stored in the exprdate column.
			exprDate=ExtensionConfig.checkConvertSecToMillis(exprDate);
			
			values.put("exprdate",exprDate);
			
			parseIconUrls(context, button, values);

			DO adparamsElement = button.getElementByName(ELE_BUTTON_ADPARAMS);

			if (adparamsElement != null) {

				String paramsStr = null;

				ArrayList<String> adparams = getAdParams(adparamsElement.getElements(), ELE_BUTTON_ADPARAM);

				if (adparams.size() > 0) {
					paramsStr = StringUtils.getString(adparams, ",");
				}

				MLog.i(TAG, "AdParams String: ", paramsStr);
				values.put("adsparams", paramsStr);

			}

			// The same ContentValues is both used to build the new ExtensionConfig and returned
			// raw, so later changes to one are visible through the ExtensionDO.
			return new ExtensionDO(update, new ExtensionConfig(values), extConfig, values);
		} catch (Exception e) {
			MLog.e(TAG, "Exception in parsing button: ", e);
		}
		return null;
	}

	/**
	 * Children are matched by name ignoring case; a match with no attributes is skipped, and a
	 * match without a suffix attribute adds a null entry.
	 */
	private static ArrayList<String> getSuffixes(ArrayList<DO> doCollection, String elementName) {

		MLog.i(TAG, "Parsing suffixes: ");

		ArrayList<String> suffixes = new ArrayList<String>();

		if (doCollection == null) {
			MLog.e(TAG, "No suffix associated");
		} else {
			for (DO subDO : doCollection) {
				if (subDO.getName().equalsIgnoreCase(elementName)) {
					Map<String, String> subDOAttrs = subDO.getAttributes();
					if (subDOAttrs != null && subDOAttrs.size() > 0) {
						String suffixStr = subDOAttrs.get(ATTR_BUTTON_SUFFIX);
						suffixes.add(suffixStr);
					}
				}
			}
		}

		return suffixes;
	}

	/**
	 * Each child whose name matches, ignoring case, contributes its text; a null collection gives
	 * an empty list.
	 */
	public static ArrayList<String> getCategories(ArrayList<DO> doCollection, String elementName) {

		MLog.i(TAG, "Parsing categories: ");

		ArrayList<String> categories = new ArrayList<String>();

		if (doCollection == null) {
			MLog.e(TAG, "No category associated");
		} else {
			for (DO subDO : doCollection) {
				if (subDO.getName().equalsIgnoreCase(elementName)) {
					String categoryStr = subDO.getText();
					categories.add(categoryStr);
				}
			}
		}

		return categories;
	}

	/**
	 * Each matching child needs both name and value attributes, and the pair is URL-encoded as
	 * UTF-8. For example, name "a b" and value "c&d" become "a+b=c%26d". A pair that fails to
	 * encode is logged and dropped.
	 */
	private static ArrayList<String> getAdParams(ArrayList<DO> doCollection, String elementName) {
		MLog.i(TAG, "Parsing adparams: ");

		ArrayList<String> adparams = new ArrayList<String>();

		if (doCollection == null) {
			MLog.i(TAG, "No ad params associated");
		} else {
			for (DO subDO : doCollection) {
				if (subDO.getName().equalsIgnoreCase(elementName)) {
					Map<String, String> subDOAttrs = subDO.getAttributes();

					if (subDOAttrs != null) {
						String name = subDOAttrs.get(ATTR_NAME);
						String value = subDOAttrs.get(ATTR_VALUE);

						if (name != null && value != null) {
							try {
								adparams.add(URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"));
							} catch (Exception e) {
								MLog.e(TAG, "Can not url encode: ", name, " & ", value);
							}
						}
					}
				}
			}
		}

		return adparams;
	}

	/**
	 * Picks the icon whose dpi is closest to the device's densityDpi. With a device at 320 and
	 * icons at 240 and 480, the differences are 80 and 160, so 240 wins. An exact match stops the
	 * scan at once, and on a tie the earlier icon is kept because the comparison is strictly
	 * less-than.
	 */
	private static void parseIconUrls(Context context, DO button, ContentValues values) {
		DO iconsElement = button.getElementByName(ELE_BUTTON_ICONS);

		if (iconsElement == null) {
			MLog.e(TAG, "No icons associated");
		} else {
			ArrayList<DO> subDOs = iconsElement.getElementsByName(ELE_BUTTON_ICON);

			if (subDOs != null) {
				DisplayMetrics disMetrics = context.getResources().getDisplayMetrics();
				int dpi = disMetrics.densityDpi;

				String nearestIconUrl = null;
				String localIconFileName = null;
				String iconChecksum = null;
				int dpiDiff = Integer.MAX_VALUE;

				for (DO subDo : subDOs) {
					String url = subDo.get(ATTR_ICON_URL);
					String dpiStr = subDo.get(ATTR_ICON_DPI);
					String localIconName = subDo.get(ATTR_ICON_LOCAL);
					String checkSum = subDo.get(ATTR_ICON_CHECKSUM);

					// A missing or non-numeric dpi throws here, which aborts the whole parse
					// through the caller's catch.
					int oneDpi = Integer.parseInt(dpiStr);

					int diff = Math.abs(oneDpi - dpi);

					if (diff == 0) {
						// exact match found
						nearestIconUrl = url;
						localIconFileName = localIconName;
						iconChecksum = checkSum;

						MLog.i(TAG, "found exact match for iconurl");

						break;
					}

					if (diff < dpiDiff) {
						dpiDiff = diff;
						nearestIconUrl = url;
						localIconFileName = localIconName;
						iconChecksum = checkSum;

						MLog.i(TAG, "found nearest val: " + oneDpi);
					}
				}

				// add the final selected iconurl to the values pair
				if (nearestIconUrl != null) {
					values.put("iconurl", nearestIconUrl);
					values.put("localiconname", localIconFileName);
					values.put("iconchecksum", iconChecksum);
					MLog.i(TAG, "Added icon url = " + nearestIconUrl + " icon checksum = " + iconChecksum);
				}

			} else {
				MLog.e(TAG, "No icon urls associated");
			}
		}

	}
	
	/**
	 * Types other than web, bookmarklet and bookmark carry a plugin and therefore need a non-empty
	 * plugin checksum; every type needs a non-null signature. Returns true when the button must be
	 * skipped.
	 */
	private static boolean fieldsInvalid(String name,String type,String pluginChecksum,String signature) {	
		if (!type.equalsIgnoreCase("web") && !type.equalsIgnoreCase("bookmarklet") && !type.equalsIgnoreCase("bookmark") && (pluginChecksum == null || pluginChecksum.equals(""))) {
			MLog.e(TAG, "Found null or empty plugin checksum for : ", name, ", skipping for update");						
			return true;
			
		} else if (signature == null) {
			MLog.e(TAG, "Found null extension signature for : ", name, ", skipping for update");						
			return true;
		}
		
		return false;
	}
	
}
