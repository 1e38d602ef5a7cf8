/*
 * Persists WeChat login tokens and profile fields in app-private SharedPreferences through the
 * given context. String values go through getValue and setValue, each in its own preferences file
 * named after its key, while sex and expires_in are stored together as ints in the file named by
 * the class constant. Missing strings read as empty and missing ints as 0.
 */
package com.ixberia.wechatsdk;

import android.content.Context;
import android.content.SharedPreferences;

public class WeChatUserInfo
{
	/**
	 * Names the file that holds the two int fields; inside getValue and setValue the key parameter
	 * shadows it.
	 */
	private final static String key = "wechatUserinfo";

	/**
	 * Supplied by the caller and used for every read and write.
	 */
	Context m_Context = null;

	public WeChatUserInfo(Context context) 
	{
		m_Context = context;
	}
	
	// 每个字符串值存放在以其键命名的独立配置文件中
	private String getValue(String key)
	{
		SharedPreferences msp = m_Context.getSharedPreferences(key, Context.MODE_PRIVATE);
		return msp.getString(key, "");
	}
	
	private void setValue(String key, String value)
	{
		SharedPreferences msp = m_Context.getSharedPreferences(key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = msp.edit();
		
		editor.putString(key, value);
		// commit writes synchronously on the calling thread, so the value is on disk before the
		// setter returns.
		editor.commit();
	}

	public String getUserinfoJson()
	{
		return getValue("userinfo");
	}
	
	public void setUserinfoJson(String json)
	{
		setValue("userinfo", json);
	}

	public String getAccess_token()
	{
		return getValue("access_token");
	}
	
	public void setAccess_token(String token)
	{
		setValue("access_token", token);
	}

	public String getRefresh_token()
	{
		return getValue("refresh_token");
	}

	public void setRefresh_token(String token)
	{
		setValue("refresh_token", token);
	}
	
	public String getOpenid()
	{
		return getValue("openid");
	}
	
	public void setOpenid(String id)
	{
		setValue("openid", id);
	}
	
	public String getNickname()
	{
		return getValue("nickname");
	}
	
	public void setNickname(String nick)
	{
		setValue("nickname", nick);
	}
	
	public int getSex()
	{
		// Reads from the shared file, not from a file named "sex".
		SharedPreferences msp = m_Context.getSharedPreferences(key, Context.MODE_PRIVATE);
		return msp.getInt("sex", 0);
	}
	
	public void setSex(int sex)
	{
		SharedPreferences msp = m_Context.getSharedPreferences(key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = msp.edit();
		editor.putInt("sex", sex);
		editor.commit();
	}
	
	public String getCity()
	{
		return getValue("city");
	}
	
	public void setCity(String city)
	{
		setValue("city", city);
	}
	
	public String getLanguage()
	{
		return getValue("language");
	}
	
	public void setLanguage(String language)
	{
		setValue("language", language);
	}
	
	public String getUnionid()
	{
		return getValue("unionid");
	}
	
	public void setUnionid(String id)
	{
		setValue("unionid", id);
	}
	
	public int getExpires_in()
	{
		SharedPreferences msp = m_Context.getSharedPreferences(key, Context.MODE_PRIVATE);
		// Defaults to 0 when nothing has been stored yet.
		return msp.getInt("expires_in", 0);
	}
	
	public void setExpires_in(int expires_in)
	{
		SharedPreferences msp = m_Context.getSharedPreferences(key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = msp.edit();
		
		editor.putInt("expires_in", expires_in);
		editor.commit();
	}
}
