package com.ralrara.browser.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Static holder for device, app and connection details. Most getters call the provider set through
 * setDeviceInfoProvider, so calling them before a provider is set throws NullPointerException.
 * Platform, manufacturer, model, both OS versions and the app version are cached after the first
 * non-null result. Everything else is read again on each call.
 */
public class DeviceInfoUtil
{
    private static DeviceInfoProvider deviceInfoProvider;
    private static long       lClientAppStartTime;
    private static long       lClientAuthStartTime                = 0;
    private static long       lStateConnected_StartTime           = 0;
    private static long       lClientConnectAttemptStartTime      = 0;
    private static String     strPlatform                         = null;
    private static long       lTotalFlashMemory                   = -1;
    private static String     strDeviceManufacturerName           = null;
    private static String     strDeviceModelName                  = null;
    private static String     strOSVersion                        = null;
    private static String     strUserVisibleOSVersion             = null;
    private static String     strAppVersion                       = null;
    /**
     * -1 means "not parsed yet". The version getters parse again while their field is still
     * negative.
     */
    private static short      sAppMajorVersion                    = -1;
    private static short      sAppMinorVersion                    = -1;
    private static short      sAppRevisionVersion                 = -1;
    private static short      sAppBuildVersion                    = -1;

    private static int 		  nVendorId							  = -1; // TODO : Obtain Vendor ID

    private static String strUserAgent = null;

    /**
     * Runs once when the class loads, so the default app start time is class-load time.
     * setClientAppStartTime can replace it later.
     */
    static
    {
        lClientAppStartTime = System.currentTimeMillis();
    }

    /**
     * Use to set device info provider
     * @param deviceInfoProvider
     */
    public static void setDeviceInfoProvider(DeviceInfoProvider deviceInfoProvider)
    {
    	DeviceInfoUtil.deviceInfoProvider = deviceInfoProvider;
    }
    
    /**
     * return true if device info provider set up
     */
    public static boolean isProviderSet()
    {
    	if(deviceInfoProvider != null)
    		return true;
    	else
    		return false;
    }
    /**
     *  Use this method to find out the time at which the client state machine went into
     * the STATE_CONNECTED state. May return 0, in which case the Client has not yet
     * transitioned into STATE_CONNECTED, so use with caution.
     * @return long
     */
    public static long getStateConnected_StartTime()
    {
        return lStateConnected_StartTime;
    }

    /**
     *  Use this method to set the time at which the client state machine went into
     * the STATE_CONNECTED state.
     * @param lStateConnected_StartTime_Value
     */
    public static void setStateConnected_StartTime(long lStateConnected_StartTime_Value)
    {
    	lStateConnected_StartTime = lStateConnected_StartTime_Value;
    }

    /**
     *  Use this method to find out the time at which the client state machine went into
     * the STATE_INIT state. May return 0, in which case the Client has not yet
     * transitioned out of STATE_INIT, so use with caution.
     * @return long
     */
    public static long getClientConnectAttemptStartTime()
    {
        return lClientConnectAttemptStartTime;
    }

    /**
     *  Use this method to set the time at which the client state machine went into
     * the STATE_INIT state.
     * @param lClientConnectAttemptStartTimeValue
     */
    public static void setClientConnectAttemptStartTime(long lClientConnectAttemptStartTimeValue)
    {
    	lClientConnectAttemptStartTime = lClientConnectAttemptStartTimeValue;
    }


    /**
     *  Use this method to find out the time at which the client state machine went into
     * the STATE_AUTHENTICATION state. May return 0, in which case the client has not yet
     * transitioned out of STATE_AUTHENTICATION, so use with caution.
     * @return long
     */
    public static long getClientAuthStartTime()
    {
        return lClientAuthStartTime;
    }

    /**
     *  Use this method to set the time at which the client state machine went into
     * the STATE_AUTHENTICATION state.
     * @param lClientAuthStartTimeValue
     */
    public static void setClientAuthStartTime(long lClientAuthStartTimeValue)
    {
    	lClientAuthStartTime = lClientAuthStartTimeValue;
    }


    /**
     *  Use this method to find out the time at which the client application started. This
     * is time at which this singleton's class loader initialized this class. Android manages
     * application lifecyle for you, so keep this in mind.
     * @return long
     */
    public static long getClientAppStartTime()
    {
        return lClientAppStartTime;
    }

    /**
     *  Use this method to set the time at which the client application started if you want
     * it to be different than the time at which this class was loaded
     * by the ClassLoader.
     * @param lClientAppStartTimeValue
     */
    public static void setClientAppStartTime(long lClientAppStartTimeValue)
    {
    	lClientAppStartTime = lClientAppStartTimeValue;
    }

		/**
     *  Retrieves the 'platform' that the client is running on.
     * @return String
     */
    public static String getPlatform()
    {
        // Only a non-null result is cached. If the provider returns null, it is asked again on the
        // next call.
        if (strPlatform == null)
        {
        	strPlatform = deviceInfoProvider.getPlatform();
        }

        return strPlatform;
    }
    
    /**
     *  Retrieves the total amount of Flash memory on the device.
     * @return long
     */
    public static long getTotalFlashMemory()
    {
        
        return lTotalFlashMemory;
    }

    /**
     *  Retrieves the amount of available Flash memory on the device.
     * @return long
     */
    public static long getAvailableFlashMemory()
    {
    	return 0;
    }

    /**
     *  Retrieves the total amount of heap memory on the device.
     * @return long
     */
    public static long getTotalVMMemory()
    {
        // Both values are in bytes and describe this VM's heap. totalMemory is what the heap has
        // reserved so far, and freeMemory is the unused part of that.
        return Runtime.getRuntime().totalMemory();
    }

    /**
     *  Retrieves the amount of available heap memory on the device. Note that this just returns
     * the Java heap size, and the system reports available virtual memory rather than physical
     * memory.
     * @return long
     */
    public static long getAvailableVMMemory()
    {        
        return Runtime.getRuntime().freeMemory();
    }    

    /**
     *  Retrieves the manufacturer name for the device.
     * @return String
     */
    public static String getDeviceManufacturerName()
    {
        if (strDeviceManufacturerName == null)
        {
            strDeviceManufacturerName = deviceInfoProvider.getDeviceManufacturerName();
        }

        return strDeviceManufacturerName;        
    }

    /**
     *  Retrieves the Model name for the device.
     * @return String
     */
    public static String getDeviceModelName()
    {
        if (strDeviceModelName == null)
        {
            strDeviceModelName = deviceInfoProvider.getDeviceModelName();
        }

        return strDeviceModelName;        
    }

    /**
     *  Gets the user visible version of the OS reported by the device manufacturer.
     * @return String
     */
    public static String getUserVisibleOSVersion()
    {
        if (strUserVisibleOSVersion == null)
        {
            strUserVisibleOSVersion = deviceInfoProvider.getUserVisibleOSVersion();
        }

        return strUserVisibleOSVersion;        
    }

    /**
     *  Retrieves the OS Version.
     * @return String
     */
    public static String getOSVersion()
    {
        if (strOSVersion == null)
        {
            strOSVersion = deviceInfoProvider.getOSVersion();
        }

        return strOSVersion;        
    }

    /**
     *  Retrieves the Platform Version.
     * @return String
     */
    public static String getPlatformVersion()
    {
    	// Not cached, unlike the OS version getters; every call goes to the provider.
    	return deviceInfoProvider.getPlatformVersion();
    }
    
    /**
     *  Retrieves the Host Version String.
     * @return String
     */
    public static String getPlatformVersionString()
    {
    	return deviceInfoProvider.getPlatformVersionString();
    }

    /**
     *  Retrieves a hash of the Phones IMEI.
     * @return String
     */
    public static String getHashedIMEI(boolean fallback)
    {
        return deviceInfoProvider.getHashedIMEI(fallback);
    }

    /**
     *  Retrieves the actual IMEI of the Phone.
     * @return String
     */
    public static String getIMEI()
    {
        return deviceInfoProvider.getIMEI();
    }    

    /**
     * Return user agent
     * @return String
     */
    public static String getUserAgent()
	{
		return strUserAgent;
	}

	/**
     *  Retrieves the Device Identification String. Pseudo name for the device in format:
     * <Platform>, <DeviceManufacturedName>, <DeviceModelName>, <PlatformVersion>
     * @return String
     */
    public static String getDeviceIdentificationString()
    {
        // Each part is fetched on its own, and a null part shows up as the text "null". Example:
        // "Android, Maker, Model, 2.3".
        return getPlatform() + ", " +
               getDeviceManufacturerName() + ", " +
               getDeviceModelName() + ", " +
               getPlatformVersion();
    }

    /**
     *  Retrieves the Vendor Id for the device, -1 when not known.
     * @return int
     */
    public static int getVendorId()
    {
    	return nVendorId;
    }

    /**
     *  Retrieves the application build/version information for the application.
     * @return String
     */
    public static String getAppVersion()
    {
        if (strAppVersion == null)
        {
            strAppVersion = deviceInfoProvider.getAppVersion();
        }

        return strAppVersion;        
    }

    /**
     *  Retrieves the application major version. This is first of the four numbers separated
     * by periods.
     * @return short
     */
    public static short getAppMajorVersion()
    {
    try
    {
        if (sAppMajorVersion < 0)
        {
                String[] tokens = split(getAppVersion(), '.'); 

                if ( (tokens != null) && ( 0 < tokens.length ) )
                        sAppMajorVersion = Short.parseShort(tokens[0]);
        }

        return sAppMajorVersion;
        }
        catch (Exception e)
        {
            return -1;
        }
    }


    /**
     *  Retrieves the application minor version. This is second of the four numbers separated
     * by periods.
     * @return short
     */
    public static short getAppMinorVersion()
    {
        try
        {
        if (sAppMinorVersion < 0)
        {
                String[] tokens = split(getAppVersion(), '.'); 

                if ( (tokens != null) && ( 1 < tokens.length ) )
                        sAppMinorVersion = Short.parseShort(tokens[1]);
        }

        return sAppMinorVersion;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     *  Retrieves the application revision version. This is the third of the four numbers separated
     * by periods.
     * @return short
     */
    public static short getAppRevisionVersion()
    {
        try
        {
        if (sAppRevisionVersion < 0)
        {
                String[] tokens = split(getAppVersion(), '.'); 

                if ( (tokens != null) && ( 2 < tokens.length ) )
                        sAppRevisionVersion = Short.parseShort(tokens[2]);
        }

        return sAppRevisionVersion;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     *  Retrieves the application build version. This is the fourth of the four numbers separated
     * by periods.
     * @return short
     */
    public static short getAppBuildVersion()
    {
        try
        {
        if (sAppBuildVersion < 0)
        {			
                String[] tokens = split(getAppVersion(), '.'); 

                if ( (tokens != null) && ( 3 < tokens.length ) )
            sAppBuildVersion = Short.parseShort(split(getAppVersion(), '.')[3]);
        }

        return sAppBuildVersion;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     *  Retrieves the friendly name of the Carrier the device is using.
     * @return String
     */
    public static String getOperatorName()
    {
		// Any exception from the provider is swallowed and null is returned. Callers must handle
		// null.
		String operator = null;

		try
		{
	        operator = deviceInfoProvider.getNetworkOperator();
		}
		catch (Exception e)
		{
			// some devices may throw exception if getnetworkoperator is called
			// while device call or data is changing state..
		}
        return operator;
    }

    
    
    /**
     * return name of network connected currently
     * @return String
     */
    public static String getConnectName()
    {
    	return deviceInfoProvider.getConnectName();
    }
    /**
     * return name of connection type currently
     * @return String
     */
    
    public static String getConnectType()
    {
    	return deviceInfoProvider.getConnectType();
    }
    /**
     * return network type
     * @return String
     */
    public static String getNetworkType()
    {
    	return deviceInfoProvider.getNetworkType();
    }
    
    /**
     *  Retrieves the ConnectSubType the phone is using.
     * @return String
     */
    public static String getConnectSubType()
    {
    	// Returns a sentence wrapping the network type, not the bare value. appendDeviceInfoString
    	// writes the raw getNetworkType value for ConnectSubType instead.
    	StringBuffer oBuffer = new StringBuffer(50);
        oBuffer.append("The Network Type is: ");
        oBuffer.append(deviceInfoProvider.getNetworkType());
    	return oBuffer.toString();
    }

    /**
     *  Retrieves whether the current connection is "ready" to be used. Always reports "YES".
     * @return String
     */
    public static String getConnMgrReady()
    {
        return "YES";
    }
    

    /**
     *  Retrieves the network operator of the device.
     * @return String
     */
    public static String getOperatorID()
    {
        // Unlike getOperatorName, exceptions from the provider reach the caller here.
        return deviceInfoProvider.getNetworkOperator();
    }

    /**
     *  Retrieves the amount of time since the Client was started.
     * @return long
     */
    
    public static long getClientUpTime()
    {
    	long lCurrentTime;
    	lCurrentTime = System.currentTimeMillis();
    	// Milliseconds, measured on the wall clock. The result is negative if the start time set
    	// through setClientAppStartTime lies after now.
    	return (lCurrentTime - getClientAppStartTime());
    }

    /**
     * return client ip
     * @return String
     */
    public static String getClientIP()
    {
    	return deviceInfoProvider.getIPAddress();
    }
    /**
     * return a formatted date and time
     * @return String
     */
    public static  String getCurrentTimestamp()
    {
    	// A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
    	// uses the default locale and time zone.
    	SimpleDateFormat oSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
    	return oSimpleDateFormat.format(new Date());
    }
    
    /**
     *  Sets the user agent.
     * @param userAgentString
     */

    public static void setUserAgent(String userAgentString)
    {
    	strUserAgent = userAgentString;
    }
    /**
     *  Appends all the device information fields as comma delimited string.
     * @param oBuffer
     */
    public static void appendDeviceInfoString(StringBuilder oBuffer)
    { 
    	// Writes Key=[value] pairs separated by commas, e.g.
    	// "ClientIP=[10:0:0:1],Timestamp=[...],...". Only the ClientIP part is guarded: an
    	// exception there is written inside its brackets and the rest continues. Exceptions from
    	// the later provider calls propagate and leave the buffer partly filled. Null values
    	// appear as "null".
    	oBuffer.append("ClientIP=[");
    	try
    	{
        	String strClientIP = getClientIP();
			
        // A null or empty IP, or the literal "UNKNOWN" in any case, is written without splitting.
        if (strClientIP == null || strClientIP.length() == 0)
        	oBuffer.append("UNKNOWN");
        else
        {
        	if (strClientIP.equalsIgnoreCase("UNKNOWN"))
        		oBuffer.append(strClientIP);
        	else
        	{
				// IP pieces are joined with ':' instead of '.'
				String[] strIpAddressPiece = split(strClientIP,'.');
            		
            			for (int i = 0 ; i < strIpAddressPiece.length ; i++)
            			{
            				if (i != 0)
            					oBuffer.append(":");
            				oBuffer.append(strIpAddressPiece[i]);
            			}
                }
        	}
    	}
        catch (Exception e)
        {
            oBuffer.append(e.toString());
        }

        oBuffer.append("]");

    	oBuffer.append(",Timestamp=[");
    	oBuffer.append(getCurrentTimestamp());
    	oBuffer.append("]");
    	oBuffer.append(",ClientVersion=[");
    	oBuffer.append(getAppVersion());
    	oBuffer.append("]");
    	oBuffer.append(",UpTime=[");
    	oBuffer.append(getClientUpTime());
    	oBuffer.append("]");
    	
    	oBuffer.append(",ConnectType=[");
    	oBuffer.append(deviceInfoProvider.getConnectType());
    	oBuffer.append("]");
       
        oBuffer.append(",ConnectSubType=[");
    	oBuffer.append(deviceInfoProvider.getNetworkType());
    	oBuffer.append("]");

    	oBuffer.append(",ConnectName=[");
    	oBuffer.append(deviceInfoProvider.getConnectName());
    	oBuffer.append("]");
    	
    	oBuffer.append(",OperatorName=[");
    	oBuffer.append(deviceInfoProvider.getNetworkOperator());
    	oBuffer.append("]");
        
        oBuffer.append(",OperatorID=[");
    	oBuffer.append(deviceInfoProvider.getNetworkOperatorID());
    	oBuffer.append("]");
    	
    	oBuffer.append(",Roaming=[");
    	oBuffer.append(deviceInfoProvider.getRoamingStatus());
    	oBuffer.append("]");

    	oBuffer.append(",HashedDeviceId=[");
    	oBuffer.append(getHashedIMEI(false));
    	oBuffer.append("]");
    	
    	// Platform
    	oBuffer.append(",Platform=[");
    	oBuffer.append(deviceInfoProvider.getPlatform());
    	oBuffer.append("]");
    	
    	oBuffer.append(",FirmwareVersion=[");
    	oBuffer.append(deviceInfoProvider.getFirmwareVersion());
    	oBuffer.append("]");

    	oBuffer.append(",KernalVersion=[");
    	oBuffer.append(deviceInfoProvider.getKernalVersion());
    	oBuffer.append("]");

    	oBuffer.append(",BuildNumber=[");
    	oBuffer.append(deviceInfoProvider.getBuildNumber());
    	oBuffer.append("]");

    	oBuffer.append(",Manufacturer=[");
    	oBuffer.append(getDeviceManufacturerName());
    	oBuffer.append("]");

    	oBuffer.append(",Model=[");
    	oBuffer.append(getDeviceModelName());
    	oBuffer.append("]");

    	oBuffer.append(",TotalVirtualMem=[");	
    	oBuffer.append(getTotalVMMemory());
    	oBuffer.append("]");

    	oBuffer.append(",AvailVirtualMem=[");
    	oBuffer.append(getAvailableVMMemory());
    	oBuffer.append("]");
    	
    	oBuffer.append(",UserAgent=[");
    	// Read straight from the field, so it prints "null" until setUserAgent has been called.
    	oBuffer.append(strUserAgent);
    	oBuffer.append("]");
    }
   
    /**
     * Returns true if the device is Verizon branded
     * @return
     */
    public static boolean isVerizonDevice()
    {
    	// First checks the operator name for two substrings, ignoring case. Only if neither
    	// matches does it require an exact match of the SIM operator id. getOperatorName returns
    	// null on provider errors, which just skips to the SIM check; the SIM lookup itself is not
    	// guarded.
    	boolean isVerizon = false;

    		String operatorName = getOperatorName();

    		if (operatorName != null && (operatorName.toLowerCase().contains("verizon") || operatorName.toLowerCase().contains("vzw")))
    		{
    			return true;
    		}

	    	String simOperatorName = deviceInfoProvider.getSIMOperatorId();

	    	if(simOperatorName != null)
	    	{
	    		if(simOperatorName.equals("310012"))
	    			isVerizon = true;
	    	}

    	return isVerizon;
    }

    /**
     * Retrieves logical screen density.
     */
    public static int getScreenDensity()
    {
        return deviceInfoProvider.getScreenDensity();
    }
    
    /**
     * Retrieves the Android id.
     */
    public static String getAndroidId()
    {
        return deviceInfoProvider.getAndroidId();
    }
    
    /**
     * Retrieves the OS major version.
     */
    public static int getOsVersionNumber()
    {
        return deviceInfoProvider.getOsVersionNumber();
    }
    
    // splits a string on the given delimiter character
    public static String [] split(String sData, char chDelimiter)
	{
		// Splits on every delimiter and keeps empty fields. "a..b" gives ["a", "", "b"], and "a."
		// gives ["a", ""]. A string with no delimiter gives a one-element array holding the input
		// itself. Returns null only for null input.
		String[] retStrings = null;

		if ( null == sData )
		{
			retStrings = null;
		}
		else
		{
			int startIx = 0;

			char[] searchArray = sData.toCharArray();

			Vector<String> tempVector = null;

			// collect strings
			for (int i=0; i<searchArray.length; i++)
			{
				char c = searchArray[i];

				if ( c == chDelimiter )
				{
					if ( null == tempVector )
					{
						tempVector = new Vector<String>();
					}

					String str = new String(searchArray, startIx, i-startIx);
					tempVector.addElement(str);
					startIx = i+1;
				}
			} // end for i to ...

			if ( null == tempVector )
			{
				retStrings = new String[1];
				retStrings[0] = sData;
			}
			else
			{
				// get last string
				String str = new String(searchArray, startIx, searchArray.length-startIx);
				tempVector.addElement(str);

				// copy string into string array
				if ( 0 < tempVector.size() )
				{
					retStrings = new String[tempVector.size()];
					tempVector.copyInto(retStrings);
				}
			}
		}

		return retStrings;
	}
}
