/*
 * Simple string checks for money amounts, ID card numbers and passwords.
 */
package com.newland.dsales.plugin.util;

public class ValidateUtil {
	
	public static boolean validateMoney(String number) {
		try{
			// Any text that Double.parseDouble accepts passes, including negatives and exponents;
			// null throws inside the try and returns false.
			Double.parseDouble(number);
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	public static boolean validateSfz(String sfz) {
		// Passes when there is no uppercase X or the first X is the last character; length and
		// digits are not checked, and null throws.
		if(!sfz.contains("X") 
				|| sfz.indexOf("X") == (sfz.length()-1))
		{
			return true;
		}
		else
		{
			return false;
		}

	}
	
	
	/**
	 * 只校验长度
	 * @param password
	 * @return
	 */
	public static boolean validatePassword(String password) {
		int count = password.length();
		// Passes for lengths 0 through 6.
		return count <= 6;

	}


}
