package com.zenratix.utils;

public class IPConvert {

	/**
	 * A dotted IPv4 address as its number. A missing or malformed address gives 0.
	 */
	public static long stringToLong(String ipAddress){
		if(ipAddress == null)
			return 0;
		String[] parts = ipAddress.split("\\.");
		if(parts.length != 4)
			return 0;
		long result = 0;
		for(int i = 0; i < parts.length; i++){
			int part;
			try {
				part = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				return 0;
			}
			if(part < 0 || part > 255)
				return 0;
			result = result * 256 + part;
		}
		return result;
	}
}
