/*
 * Holds shared constants for character classes, random-value kinds, phone and MSISDN validation,
 * and calendar limits, which any implementing class inherits as public static final values.
 */
package com.almefen.util;

import java.text.SimpleDateFormat;

public interface Globals {
	 static String LETTERS_LOWERCASE = "abcdefghijklmnopqrstuvwxyz";

	 static String LETTERS_UPPERCASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	 static String DIGITS = "0123456789";

	 static String LETTERS = LETTERS_LOWERCASE + LETTERS_UPPERCASE;

	 boolean DEFAULT_EMPTY_OK = false;

	 String WHITE_SPACE = " \t\n\r";

	 int RANDOM_STRING = 0;

	 int RANDOM_NUMBER = 1;

	 /**
	  * Gives the maximum days per month starting from January, with February at 29 so leap-year
	  * dates fit.
	  */
	 int[] DAYS_IN_MONTH = new int[] { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31,
			30, 31 };

	 String DECIMAL_POING_DELIMITER = ".";

	 String PHONE_NUMBER_DELIMITERS = "()- ";

	 String VALID_PHONE_CHARS = DIGITS + PHONE_NUMBER_DELIMITERS;

	 String VALID_PHONE_CHARS_WORLD = "+" + DIGITS
			+ PHONE_NUMBER_DELIMITERS;

	 String VALID_MSISDN_CHARS = DIGITS;

	 /**
	  * A valid MSISDN must have between 11 and 21 characters.
	  */
	 int VALID_MSISDN_MINLEN = 11;

	 int VALID_MSISDN_MAXLEN = 21;

	 /**
	  * This is one formatter with the default pattern, shared by every user of the interface.
	  */
	 SimpleDateFormat sdf = new SimpleDateFormat();

	 String VERSION = "V1.0.1R0248701";

}
