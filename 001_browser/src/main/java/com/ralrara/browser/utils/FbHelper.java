package com.ralrara.browser.utils;

import com.ralrara.browser.core.MainActivity;

/**
 * No-op implementation. Login calls never invoke the listener, getters return null and isLoggedIn
 * is always false.
 */
public class FbHelper {
	public interface LoginListener
	{
		void onLoginSuccess();
	}
	
	public void init(MainActivity _mainActivity)
	{
		//do nothing
	}
	
	public void onConfigurationChanged()
	{
		//do nothing
	}
	
	public void fetchNotification()
	{
		//do nothing
	}
	
	public void doLogOut()
	{
		//do nothing
	}
	
	public void doLogin(LoginListener listener)
	{
		//do nothing
	}
	
	public void doLogin(LoginListener listener,boolean showBenefitDialog)
	{
		//do nothing
	}
	
	public void doLoginToWww(String targetUrl, LoginListener listener)
	{
		//do nothing
	}
	
	public String getId()
	{
		return null;
	}

	public String getAccessToken()
	{
		return null;
	}

	public boolean isLoggedIn()
	{
		return false;
	}

	public void destroy() {
		//do nothing
	}
}
