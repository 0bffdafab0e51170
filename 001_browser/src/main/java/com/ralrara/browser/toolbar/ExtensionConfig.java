package com.ralrara.browser.toolbar;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.core.Toolbar;
import com.ralrara.browser.toolbar.plugin.PluginConfig;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.Task;
import com.ralrara.browser.utils.ThreadWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * One toolbar button and its optional plugin settings. It is read from and written back to
 * ContentValues with the same column keys.
 */
public class ExtensionConfig {

	/**
	 * Values of the "source" column; a missing value is read as CMS_DRIVEN.
	 */
	public static final int CMS_DRIVEN = 1;
	public static final int USER_CREATED = 2;
	public static final int ARBITRARY = 3;
	
	public static final String UA_DEFAULT = "default";
	public static final String UA_MOBILE = "mobile";
	public static final String UA_MOBILE_OPERATOR = "mobile operator";
	public static final String UA_DESKTOP = "desktop";

	public static final String SIZE_TALL = "tall";
	public static final String SIZE_SHORT = "short";
	
	// Domain matching constants
	public static final String MATCHING_STRICT = "strict"; 
	public static final String MATCHING_ALL = "all";
	public static final String MATCHING_SUFFIX = "suffix";
	
	public static final String TYPE_BOOKMARKLET = "bookmarklet";
	public static final String TYPE_WEB = "web";
	public static final String TYPE_BOOKMARK = "bookmark";
	public static final String TYPE_LOCAL = "local";
	
	/**
	 * The two status fields are never given an initial value, so they read null, not NA, until
	 * set.
	 */
	public enum DownloadStatus {NA, INITIATED, SUCCESS, FAIL };


	/**
	 * Values of the "loadingtype" column; getLoadingTypeString names each one.
	 */
	public static final int PRELOAD_ONCE_PER_SESSION = 1;
	public static final int ON_DEMAND_ONCE_PER_SESSION = 2;
	public static final int PRELOAD_ON_PAGE_START = 3;
	public static final int ON_DEMAND_EACH_PRESS = 4;

	public static final int DEFAULT_LOADING_TYPE = ON_DEMAND_ONCE_PER_SESSION;
	
	private static final String TAG = ExtensionConfig.class.getName();
	
	private int id;
	private String name;
	private String type;
	private String url;
	private String userAgent;
	private String category;
	private String description;
	private int position;
	private int displayOrder;
	private boolean isEnabled;

	private boolean canDisable;
	private boolean canMove;
	private boolean canDeletable;
	private int source;

	private String buttonImageUrl;
	private String buttonImageFilePath;
	private String localButtonImageName;
	private String buttonIconChecksum;
	private String createdDate;
	private String lastModified;
	private String signature;

	private String matchingRule;
	private String suffixes;
	private String adsParams;
	private long expiration;
	private ExtensionDrawable drawable;
	private String bubbleSize;
	private String label;
	private int loadingType;
	
	private PluginConfig pluginConfig;

	private boolean isDrawableReady;
	
	private Drawable buttonImage;
	private boolean canDisplayAd;
	
	/**
	 * Stored expirations are epoch milliseconds; -1 marks an item that never expires.
	 */
	public static final long EXPIRATION_NULL = -1L;
	private DownloadStatus iconDownloadstatus;
	private DownloadStatus pluginDownloadstatus;
	private boolean isIconChanged;

	/**
	 * Constructor
	 */
	public ExtensionConfig() {
		MLog.enable(TAG);
		// The drawable keeps a reference to this item.
		drawable = new ExtensionDrawable(this);
		pluginConfig = new PluginConfig();
	}

	/**
	 * Builds an item from the same column keys that getContentValues writes. Absent columns either
	 * keep the field default or take the fallback chosen below.
	 */
	public ExtensionConfig(ContentValues values) {
		// This must run first, so that pluginConfig exists before the plugin columns are copied
		// into it.
		this();
		Integer tmpInt;

		// id
		tmpInt = values.getAsInteger("id");
		if (tmpInt != null) {
			id = tmpInt.intValue();
		}

		// name
		name = values.getAsString("name");

		// type
		type = values.getAsString("type");

		// url
		url = values.getAsString("content");

		// user agent
		userAgent = values.getAsString("ua");

		// position
		tmpInt = values.getAsInteger("position");
		if (tmpInt != null) {
			position = tmpInt.intValue();
		}

		// isenabled
		tmpInt = values.getAsInteger("enabled");
		// Only the integer 1 counts as true; null or any other value gives false. This mirrors the
		// 1/0 written by getContentValues.
		isEnabled = ((tmpInt != null) && (tmpInt.intValue() == 1));

		// can disable
		tmpInt = values.getAsInteger("candisable");
		canDisable = ((tmpInt != null) && (tmpInt.intValue() == 1));

		// can move
		tmpInt = values.getAsInteger("canmove");
		canMove = ((tmpInt != null) && (tmpInt.intValue() == 1));

		// can delete
		tmpInt = values.getAsInteger("candelete");
		canDeletable = ((tmpInt != null) && (tmpInt.intValue() == 1));

		// source
		tmpInt = values.getAsInteger("source");
		// Without a stored source the item counts as CMS_DRIVEN. That makes loadDrawable skip
		// prepare when no image file is stored.
		if (tmpInt == null) {
			source = CMS_DRIVEN;
		} else {
			source = tmpInt.intValue();
		}

		tmpInt = values.getAsInteger("loadingtype"); 
		// A missing loading type becomes DEFAULT_LOADING_TYPE, ON_DEMAND_ONCE_PER_SESSION.
		if (tmpInt == null) {
			loadingType = DEFAULT_LOADING_TYPE;
		} else {
			loadingType = tmpInt.intValue();
		}

		// description
		description = values.getAsString("description");

		// category
		category = values.getAsString("category");

		// bubble size
		bubbleSize = values.getAsString("bubblesize");
		// A null, empty or whitespace-only size becomes SIZE_TALL.
		if ((bubbleSize == null) || (bubbleSize.trim().equals(""))) {
			bubbleSize = SIZE_TALL;
		}

		// label
		label = values.getAsString("label");
		// Labels are limited to 13 characters. For example, "Weather Report Now" (18 characters)
		// becomes "Weather Repor". setLabel applies the same limit. A missing label stays null.
		if (label != null && label.length() > ConfigConsts.MAX_LABEL_LENGTH)
			label = label.substring(0, ConfigConsts.MAX_LABEL_LENGTH); // Truncate label string to 13 characters

		// icon filepath
		buttonImageUrl = values.getAsString("iconurl");

		buttonImageFilePath = values.getAsString("iconfilepath");

		localButtonImageName = values.getAsString("localiconname");
		buttonIconChecksum = values.getAsString("iconchecksum");

		// can display ad
		tmpInt = values.getAsInteger("candisplayad");
		canDisplayAd = ((tmpInt != null) && (tmpInt.intValue() == 1));

		// createdDat
		createdDate = values.getAsString("createdat");

		// modified date
		lastModified = values.getAsString("updatedat");

		// signature
		signature = values.getAsString("signature");

		// matching rule
		String rule = values.getAsString("matchingrule");
		// Only a missing rule becomes MATCHING_ALL; an empty string is kept as it is.
		if (rule == null) {
			matchingRule = MATCHING_ALL;
		} else {
			matchingRule = rule;
		}

		// suffix
		suffixes = values.getAsString("suffix");

		// adsparams
		adsParams = values.getAsString("adsparams");

		Long lExpire = values.getAsLong("exprdate");
		// A missing expiration becomes the sentinel, which isExpired treats as never expiring.
		if (lExpire == null) {
			expiration = EXPIRATION_NULL;
		} else {
			expiration = lExpire.longValue();
		}

		// display order
		tmpInt = values.getAsInteger("displayorder");
		// A missing or negative display order falls back to position. This only works because
		// position is read earlier in this constructor, so keep that order.
		if ((tmpInt != null) && (tmpInt >= 0)) {
			displayOrder = tmpInt.intValue();
		} else {
			displayOrder = position;
		}

		pluginConfig.className = values.getAsString("classname");
		pluginConfig.name = values.getAsString("pluginname");
		pluginConfig.version = values.getAsString("pluginversion");
		pluginConfig.location = values.getAsString("pluginlocation");
		pluginConfig.checksum = values.getAsString("pluginchecksum");
		pluginConfig.targetSdkVersion = values.getAsString("targetsdkversion");
		
		// 0 for a local plugin, 1 for any other type
		if (type != null) {
			if (type.equalsIgnoreCase(ExtensionConfig.TYPE_LOCAL)) {
				pluginConfig.type = PluginConfig.PLUGIN_TYPE_LOCAL;
			} else {
				pluginConfig.type = PluginConfig.PLUGIN_TYPE_WEB;
			}
		}
		
		// set default button image
		buttonImage = new BitmapDrawable();
	}

	/**
	 * Get ID
	 * 
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * Set ID
	 * 
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Get name
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set name
	 * 
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get type
	 * 
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Set type
	 * 
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Get UA
	 * 
	 * @return the userAgent
	 */
	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Set UA
	 * 
	 * @param userAgent
	 *            the userAgent to set
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Get position
	 * 
	 * @return the position
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * Set position
	 * 
	 * @param position
	 *            the position to set
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Can the button be disabled?
	 * 
	 * @return the canDisable flag
	 */
	public boolean isCanDisable() {
		return canDisable;
	}

	/**
	 * Set whether the button can be disabled
	 * 
	 * @param canDisable new disable flag
	 */
	public void setCanDisable(boolean canDisable) {
		this.canDisable = canDisable;
	}

	/**
	 * Is button position is movable ?
	 * 
	 * @return the canMove flag
	 */
	public boolean isCanMove() {
		return canMove;
	}

	/**
	 * Set button is movable or not
	 * 
	 * @param canMove
	 *            the new movable flag
	 */
	public void setCanMove(boolean canMove) {
		this.canMove = canMove;
	}

	/**
	 * Is button can delete
	 * 
	 * @return the canDeletable flag
	 */
	public boolean isCanDeletable() {
		return canDeletable;
	}

	/**
	 * Set button can delete or not
	 * 
	 * @param canDeletable
	 *            the canDeletable to set
	 */
	public void setCanDeletable(boolean canDeletable) {
		this.canDeletable = canDeletable;
	}

	/**
	 * Is user created button?
	 * 
	 * @return true if button was created by user, else false
	 */
	public boolean isUserCreated() {
		// These checks use exact equality, so a source other than 1, 2 or 3 makes all three return
		// false.
		return (source == USER_CREATED);
	}

	/**
	 * Is this an arbitrarily created button?
	 * 
	 * @return true if button was created arbitrarily
	 */
	public boolean isArbitrary() {
		return (source == ARBITRARY);
	}

	/**
	 * Is CMS provided button?
	 * 
	 * @return true if the button comes from the CMS
	 */
	public boolean isCMSProvided() {
		return (source == CMS_DRIVEN);
	}

	/**
	 * Sets the source of the button
	 * 
	 * @param source
	 */
	public void setSource(int source) {
		this.source = source;
	}

	/**
	 * Returns the source of the button
	 */
	public int getSource() {
		return source;
	}

	/**
	 * Get description
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set description
	 * 
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Get Category
	 * 
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * Set category
	 * 
	 * @param category
	 *            the category to set
	 */
	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Get Label
	 * 
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Set Label, truncated to 13 characters
	 * 
	 * @param label
	 */
	public void setLabel(String label) {
		this.label = (label.length() > ConfigConsts.MAX_LABEL_LENGTH) ? label.substring(0, ConfigConsts.MAX_LABEL_LENGTH) : label;
	}

	/**
	 * get buttonIconChecksum
	 * 
	 * @return buttonIconChecksum
	 */
	public String getButtonIconChecksum() {
		return buttonIconChecksum;
	}

	/**
	 * Set buttonIconChecksum
	 * 
	 * @param buttonIconChecksum new checksum
	 */
	public void setButtonIconChecksum(String buttonIconChecksum) {
		this.buttonIconChecksum = buttonIconChecksum;
	}

	/**
	 * get buttonImageUrl
	 * 
	 * @return buttonImageUrl
	 */
	public String getButtonImageUrl() {
		return buttonImageUrl;
	}

	/**
	 * Set buttonImageUrl
	 * 
	 * @param buttonImageUrl
	 */
	public void setButtonImageUrl(String buttonImageUrl) {
		this.buttonImageUrl = buttonImageUrl;
	}

	/**
	 * Can this Softkey display ad or not
	 * 
	 * @return the canDisplayAd
	 */
	public boolean isCanDisplayAd() {
		return canDisplayAd;
	}

	/**
	 * Set can display ad or not
	 * 
	 * @param canDisplayAd
	 *            the canDisplayAd to set
	 */
	public void setCanDisplayAd(boolean canDisplayAd) {
		this.canDisplayAd = canDisplayAd;
	}

	/**
	 * Get created date
	 * 
	 * @return the createdDate
	 */
	public String getCreatedDate() {
		return createdDate;
	}

	/**
	 * Set created data
	 * 
	 * @param createdDate
	 *            the createdDate to set
	 */
	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	/**
	 * Get last modified data
	 * 
	 * @return the lastModified
	 */
	public String getLastModified() {
		return lastModified;
	}

	/**
	 * Set last modified date
	 * 
	 * @param lastModified
	 *            the lastModified to set
	 */
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Get signature
	 * 
	 * @return the signature
	 */
	public String getSignature() {
		return signature;
	}

	/**
	 * Set signature
	 * 
	 * @param signature
	 *            the signature to set
	 */
	public void setSignature(String signature) {
		this.signature = signature;
	}

	/**
	 * Get url
	 * 
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Set url
	 * 
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Get button image
	 * 
	 * @return the buttonImage
	 */
	public Drawable getButtonImage() {
		return buttonImage;
	}

	/**
	 * @param buttonImage
	 *            the buttonImage to set
	 */
	public void setButtonImage(Drawable buttonImage) {
		this.buttonImage = buttonImage;
	}

	/**
	 * @return the buttonImageFilePath
	 */
	public String getButtonImageFilePath() {
		return buttonImageFilePath;
	}

	/**
	 * @param buttonImageFilePath
	 *            the buttonImageFilePath to set
	 */
	public void setButtonImageFilePath(String buttonImageFilePath) {
		this.buttonImageFilePath = buttonImageFilePath;
	}

	public String getLocalButtonImageName() {
		return localButtonImageName;
	}

	public void setLocalButtonImageName(String localButtonImageName) {
		this.localButtonImageName = localButtonImageName;
	}

	/**
	 * Get isEnabled
	 * 
	 * @return the isEnabled
	 */
	public boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * Set isEnabled
	 * 
	 * @param isEnabled
	 *            the isEnabled to set
	 */
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	/**
	 * Get bubble size
	 * 
	 * @return the bubbleSize
	 */
	public String getBubbleSize() {
		return bubbleSize;
	}

	/**
	 * Set bubble size
	 * 
	 * @param bubbleSize
	 *            the bubbleSize to set
	 */
	public void setBubbleSize(String bubbleSize) {
		this.bubbleSize = bubbleSize;
	}

	/**
	 * Only the stored path is cleared; the Drawable already held stays until the next
	 * loadDrawable. That call will then take the alternative-image branch.
	 */
	public void clearButtonImage() {
		this.buttonImageFilePath = null;
	}

	/**
	 * Returns the current domain matching rule
	 * @return string
	 */
	public String getDomainMatchingRule() {
		return matchingRule;
	}

	/**
	 * Set the domain matching rule
	 * @param rule the new matching rule
	 */
	public void setDomainMatchingRule(String rule) {
		matchingRule = rule;
	}

	/**
	 * Gets the suffix for domain matching
	 * @return comma delimited suffix string
	 */
	public String getSuffix() {
		return suffixes;
	}

	/**
	 * Gets the domain suffixes as an array
	 * @return suffixes split on commas, or null if none
	 */
	public String[] getSuffixes() {
		// split does not trim, so spaces around commas stay part of each suffix. For example,
		// "a.com, b.org" gives "a.com" and " b.org". Trailing empty entries are dropped.
		return (suffixes==null) ? null : suffixes.split(",");
	}

	/**
	 * Set the domain suffix (for matching rule "suffix")
	 * @param suffix
	 */
	public void setSuffix(String suffix) {
		this.suffixes = suffix;
	}

	/**
	 * Do any of my suffixes match the supplied URL?
	 * @param url
	 * @return true if any match, else false
	 */
	public boolean matchesAnySuffix(String url) {
		boolean result = false;
		String[] suffAry = getSuffixes();
		String lurl = url.toLowerCase();

		for (int i=0; i < suffAry.length; i++) {
			String lsuff = suffAry[i].toLowerCase();
			if (lurl.endsWith(lsuff)) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Get the comma delimited list of ads parameters
	 * @return list of parameters or null if none
	 */
	public String getAdsParams() {
		return adsParams;
	}

	/**
	 * Get the list of ads parameters
	 * @return list of parameters or null if none
	 */
	public String[] getAdsParamsList() {
		// Split the same way as getSuffixes: no trimming, and trailing empty entries are dropped.
		return (adsParams==null) ? null : adsParams.split(",");
	}


	/**
	 * Set the list of ads parameters
	 * @param ads
	 */
	public void setAdsParams(String ads) {
		this.adsParams = ads;
	}

	/**
	 * Is the expiration time null?
	 * @return true if null else false
	 */
	public boolean isExpirationNull() {
		return (expiration==EXPIRATION_NULL);
	}

	/**
	 * Get the expiration time in milliseconds
	 * @return long expiration time
	 */
	public long getExpiration() {
		return expiration;
	}

	/**
	 * Return the expiration time as a string
	 * @return string or "(none)" if null
	 */
	public String getExpirationDate() {
		String s;
		if (isExpirationNull()) {
			s="(none)";
		}
		else {
			final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
			// The stored value is epoch milliseconds; Date.toString shows it in the local zone.
			cal.setTimeInMillis(expiration);

			final Date out = cal.getTime();
			s = out.toString();
		}

		return s;
	}

	/**
	 * Converts an input string representing seconds to milliseconds appropriate for the Calendar API
	 * @param seconds an ascii string representing seconds or null
	 * @return null if input is null, empty or negative, else milliseconds string
	 */
	public static String checkConvertSecToMillis(String seconds) {
		// The conversion is textual: it appends "000" instead of multiplying, so large values
		// cannot overflow a long here. For example, "90" becomes "90000". Only an empty string or
		// a leading minus gives null.
		String millis=seconds;

		// verify acceptable value
		if (millis!=null) {
			if (millis.length()==0 || millis.startsWith("-"))
				millis = null;
			else
				millis = seconds + "000";
		}

		return millis;
	}

	/**
	 * Sets the expiration for the toolbar item. No checking is performed.
	 * @param expire in milliseconds
	 */
	public void setExpiration(long expire) {
		this.expiration = expire;
	}

	/**
	 * Is this item expired?
	 * @return false if the toolbar item can never expire otherwise true
	 * if expired or false if not yet expired
	 */
	public boolean isExpired() {
		// getTimeInMillis is epoch milliseconds whatever the calendar's zone. The comparison is
		// strict, so an item whose expiration equals the current time is not yet expired.
		boolean result=false;

		if (!isExpirationNull()) {
			final TimeZone tz = TimeZone.getTimeZone("UTC");
			final Calendar cal = Calendar.getInstance(tz);
			final long currTime = cal.getTimeInMillis();
			result = (expiration < currTime);
		}

		return result;
	}

	public void loadDrawable(ExtensionDrawableChangeListener drawableChangeListener) {
		// Stores the image and updates the config by default.
		loadDrawable(drawableChangeListener, true, true);
	}

	public void loadDrawable(
		final ExtensionDrawableChangeListener drawableChangeListener, final boolean shouldStoreImage,
		final boolean shouldUpdateConfig) {
		// All of the work happens inside the task, and any Throwable is caught and logged. When a
		// step fails, the listener is not notified. A null listener reaches the catch only after
		// the image has been set.
		ThreadWrapper.executeInWorkerThread(new Task() {
			@Override
			public void execute() {
				try {
					// With no stored file, the alternative image is shown first. Only items whose
					// source is not CMS_DRIVEN then go on to prepare the drawable. prepare also
					// receives the listener, so the listener may be notified again from there.
					if (getButtonImageFilePath() == null) {
						setButtonImage(drawable.getAlternativeButtonImage());
						if (source != CMS_DRIVEN) {
							drawable.prepare(drawableChangeListener, shouldStoreImage, shouldUpdateConfig);
						}
					} else {
						setButtonImage(drawable.getDrawableFromFile(buttonImageFilePath));
					}
					drawableChangeListener.onDrawableChanged();
				} catch (Throwable t) {
					MLog.e(TAG, "Error in load drawable:", t);
				}
			}
		});
	}

	/**
	 * Returns the actual User-Agent string for this item
	 * @return the mapped User-Agent string, or the raw value if it names no known type
	 */
	public String getUserAgentString() {
		String result;

		// Comparisons ignore case. A null value maps to entry 2 of the table, and values not
		// listed here are returned unchanged.
		if (userAgent==null)
			result = ConfigConsts.UASTRINGS[2];
		else if (userAgent.equalsIgnoreCase(UA_MOBILE))
			result = ConfigConsts.UASTRINGS[0];
		else if (userAgent.equalsIgnoreCase(UA_MOBILE_OPERATOR))
			result = ConfigConsts.UASTRINGS[0] + ConfigConsts.OPERATOR;
		else if (userAgent.equalsIgnoreCase(UA_DESKTOP))
			result = ConfigConsts.UASTRINGS[1];
		else
			result = userAgent;

		return result;
	}
	public DownloadStatus getIconDownloadstatus() {
		return iconDownloadstatus;
	}

	public void setIconDownloadstatus(DownloadStatus iconDownloadstatus) {
		this.iconDownloadstatus = iconDownloadstatus;
	}

	public DownloadStatus getPluginDownloadstatus() {
		return pluginDownloadstatus;
	}

	public void setPluginDownloadstatus(DownloadStatus pluginDownloadstatus) {
		this.pluginDownloadstatus = pluginDownloadstatus;
	}

	/**
	 * @return the isIconChanged
	 */
	public boolean isIconChanged() {
		return isIconChanged;
	}

	/**
	 * @param isIconChanged the isIconChanged to set
	 */
	public void setIconChanged(boolean isIconChanged) {
		this.isIconChanged = isIconChanged;
	}

	/**
	 * Stores this toolbar item in the DB
	 */
	public void persist() {
		// Delegates storage to the shared ExtensionConfigManager instance.
		ExtensionConfigManager.getInstance().store(this);
	}

	/**
	 * Deletes this toolbar item from the DB
	 */
	public void delete() {
		// Delegates removal to the shared ExtensionConfigManager instance.
		ExtensionConfigManager.getInstance().deleteExtension(this);
	}

	/**
	 * Returns the plugin className
	 * @return String className
	 */
	public String getClassName(){
		return pluginConfig.className;
	}

        /**
  	* Sets the className
  	* @param String className
  	*/

  	public void setClassName(String className){
  		pluginConfig.className = className;
  	}

  	/**
  	* Returns the pluginName
  	* @return String name
  	*/

  	public String getPluginName(){
  		return pluginConfig.name;
  	}

        /**
  	* Sets the plugin name
  	* @param String pluginName
  	*/

  	public void setPluginName(String pluginName){
  		pluginConfig.name = pluginName;
  	}

        /**
 	* Returns the pluginLocation
 	* @return String location
 	*/

 	public String getPluginLocation(){
 		return pluginConfig.location;
 	}

        /**
 	* Sets the plugin location
 	* @param String location
 	*/

 	public void setPluginLocation(String pluginLocation){
 		pluginConfig.location = pluginLocation;
 	}

        /**
 	* Returns the checksum
 	* @return String checksum
 	*/

 	public String getPluginChecksum(){
 		return pluginConfig.checksum;
 	}

        /**
 	* Sets the plugin checksum
 	* @param String pluginChecksum
 	*/

 	public void setPluginChecksum(String pluginChecksum){
 		pluginConfig.checksum= pluginChecksum;
 	}

        /**
 	* Returns the plugin version
 	* @return String version
 	*/

 	public String getPluginVersion(){
 		return pluginConfig.version;
 	}

        /**
 	* Sets the plugin version
 	* @param String pluginVersion
 	*/

 	public void setPluginVersion(String pluginVersion){
 		pluginConfig.version = pluginVersion;
 	}

 	/**
 	* Returns the target SDK version
 	* @return String targetSdkversion
 	*/
 	public String getTargetSdkVersion(){
 		return pluginConfig.targetSdkVersion;
 	}

        /**
 	* Sets the plugin target SDK version
 	* @param String targetSdkVersion
 	*/

 	public void setTargetSdkVersion(String targetSdkVersion){
 		pluginConfig.targetSdkVersion = targetSdkVersion;
 	}


 	/**
 	 * This replaces the whole object, and every plugin getter and setter below acts on the current
 	 * one.
 	 */
 	public void setPluginConfig(PluginConfig pluginConfig) {
 		this.pluginConfig = pluginConfig;
 	}

	public String getPluginConfigString() {
		return pluginConfig.toString();
	}

 	public int getPluginType() {
 		return pluginConfig.type;
 	}
 	
        /**
 	* Returns the loadingType
 	* @return int loadingType
 	*/

 	public int getLoadingType(){
 		return loadingType;
 	}

        /**
 	* Sets the loading type
 	* @param int loadingType
 	*/

 	public void setLoadingType(int loadingType){
 		this.loadingType = loadingType;
 	}

 	public String getLoadingTypeString() {
		String result = null;
		// An unknown loading type gives null.
		switch(loadingType) {
			case PRELOAD_ONCE_PER_SESSION: result = "PRELOAD_ONCE_PER_SESSION";
				break;
			case ON_DEMAND_ONCE_PER_SESSION: result = "ON_DEMAND_ONCE_PER_SESSION";
				break;
			case PRELOAD_ON_PAGE_START: result = "PRELOAD_ON_PAGE_START";
				break;
			case ON_DEMAND_EACH_PRESS: result = "ON_DEMAND_EACH_PRESS";
				break;
		}
		return result;
	}

	/**
	 * @return the displayOrder
	 */
	public int getDisplayOrder() {
		return displayOrder;
	}

	/**
	 * @param order
	 *            the displayOrder to set
	 */
	public void setDisplayOrder(int order) {
		displayOrder = order;
	}

	public boolean isDrawableReady() {
		return isDrawableReady;
	}

	public void setDrawableReady(boolean isDrawableReady) {
		this.isDrawableReady = isDrawableReady;
	}

	public void storeDrawableImage() {
		try{
			// The file is named after the id in the app files directory, so a second store for the
			// same id overwrites it. The path is recorded only after the write and close succeed.
			// On an exception the stream is closed and the previous path is kept.
			String file = Toolbar.getContext().getFilesDir() + File.separator + id +".png";
			try (FileOutputStream fos = new FileOutputStream(file)) {
				((BitmapDrawable) buttonImage).getBitmap().compress( Bitmap.CompressFormat.PNG, 100, fos);
			}
			setButtonImageFilePath(file);
		} catch (Exception e){
			MLog.e (TAG,"Error in storing drawable for ", name, e.getMessage()) ;
		}
	}

	/**
	 * Convert this object to its storage representation
	 * @return the column values of this item
	 */

	public ContentValues getContentValues() {
		// The keys here must match the ones read by the ContentValues constructor.
		// pluginConfig.type is not written, because on reading it is derived again from "type".
		// The drawable, the ready flag and the download statuses are not stored either.
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("name", name);
		values.put("type", type);
		values.put("content", url);
		values.put("ua", userAgent);
		values.put("position", position);
		values.put("enabled", isEnabled ? 1 : 0);
		values.put("candisable", canDisable ? 1 : 0);
		values.put("canmove", canMove ? 1 : 0);
		values.put("candelete", canDeletable ? 1 : 0);
		values.put("source", source);
		values.put("description", description);
		values.put("category", category);
		values.put("bubblesize", bubbleSize);
		values.put("label", label);
		values.put("iconurl", buttonImageUrl);
		values.put("iconfilepath", buttonImageFilePath);
		values.put("localiconname", localButtonImageName);
		values.put("iconchecksum", buttonIconChecksum);
		values.put("candisplayad", canDisplayAd ? 1 : 0);
		values.put("createdat", createdDate);
		values.put("updatedat", lastModified);
		values.put("signature", signature);

		values.put("matchingrule", matchingRule);
		values.put("suffix", suffixes);
		values.put("adsparams", adsParams);
		values.put("exprdate", expiration);

		values.put("displayorder", displayOrder);
		values.put("loadingtype", loadingType);

		values.put("classname", pluginConfig.className);
		values.put("pluginname", pluginConfig.name);
		values.put("pluginversion", pluginConfig.version);
		values.put("pluginlocation", pluginConfig.location);
		values.put("pluginchecksum", pluginConfig.checksum);
		values.put("targetsdkversion", pluginConfig.targetSdkVersion);
		return values;
	}

	@Override
	public String toString() {
		// The expiration is shown as formatted by getExpirationDate.
		StringBuffer sb = new StringBuffer();

		sb.append("id = ").append(id).append(" ");
		sb.append("name = ").append(name).append(" ");
		sb.append("type = ").append(type).append(" ");
		sb.append("content = ").append(url).append(" ");
		sb.append("UA = ").append(userAgent).append(" ");
		sb.append("position = ").append(position).append(" ");
		sb.append("enabled = ").append(isEnabled).append(" ");
		sb.append("can disable = ").append(canDisable).append(" ");
		sb.append("can move = ").append(canMove).append(" ");
		sb.append("can delete = ").append(canDeletable).append(" ");
		sb.append("source = ").append(source).append(" ");
		sb.append("description = ").append(description).append(" ");
		sb.append("category = ").append(category).append(" ");
		sb.append("matchingrule = ").append(matchingRule).append(" ");
		sb.append("suffix = ").append(suffixes).append(" ");
		sb.append("adsparams = ").append(adsParams).append(" ");
		sb.append("expiration = ").append(getExpirationDate()).append(" ");

		sb.append("displayorder = ").append(displayOrder).append(" ");
		sb.append("bubblesize = ").append(bubbleSize).append(" ");
		sb.append("label = ").append(label).append(" ");

		sb.append("loadingtype = ").append(loadingType).append(" ");

		sb.append("bubblesize = ").append(bubbleSize).append(" ");
		sb.append("label = ").append(label).append(" ");
		sb.append("iconurl = ").append(buttonImageUrl).append(" ");
		sb.append("iconfile = ").append(buttonImageFilePath).append(" ");
		sb.append("localfilename = ").append(localButtonImageName).append("iconchecksum = ").append(buttonIconChecksum).append(" ");
		sb.append("can display ad = ").append(canDisplayAd).append(" ");
		sb.append("created at = ").append(createdDate).append(" ");
		sb.append("modified at = ").append(lastModified).append(" ");
		sb.append("signature = ").append(signature).append(" ");

		sb.append("plugin info = ").append(pluginConfig);

		return sb.toString();
	}


	public String getPluginPath(){
	  // The plugin directory joined with the plugin name; a null name yields the text "null".
	  return Preferences.getInstance().getPluginDir() + File.separatorChar + pluginConfig.name;
 	}
        /**
         * For example, a local name "star.png" with a temporary file gives
         * files/toolbar_icons/tmp_star.png.
         */
        public String getLocalDrawableFile(boolean isTemporaryFile) {
                String temp = "";
                if(isTemporaryFile)
                        temp = "tmp_";
                return Toolbar.getContext().getFilesDir() + File.separator + "toolbar_icons" + File.separator + temp + getLocalButtonImageName();
        }
}
