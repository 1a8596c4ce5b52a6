package com.zenratix.utils;

import java.io.InputStream;
import java.util.Properties;

import com.reve.db.manager.DatabaseManager;

public class RadiusConfiguration {
	static RadiusConfiguration radiusConfiguration = new RadiusConfiguration();
	static Properties properties = new Properties();

	static {
		try {
			InputStream in = RadiusConfiguration.class.getResourceAsStream("/radius.properties");
			properties.load(in);
			in.close();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static RadiusConfiguration getInstance(){
		return radiusConfiguration;
	}

	/**
	 * A setting of radius.properties; a system property of the same name overrides it.
	 */
	public static String getProperty(String name){
		return System.getProperty(name, properties.getProperty(name));
	}

	/**
	 * The value of vbRadiusConfiguration with this id, null when there is none.
	 */
	public String getConfigurationValue(long id) throws Exception {
		return DatabaseManager.getInstance().queryValue("select value from vbRadiusConfiguration where id = ?", id);
	}
}
