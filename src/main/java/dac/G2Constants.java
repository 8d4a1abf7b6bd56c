/*
 * Holds shared version and release strings plus day, hour and half-hour spans in milliseconds.
 */
package dac;

public class G2Constants {

public static final String version = "5.3.62";
public static final String RELEASE_DATE = "5 November 2026";
public static final long ONE_DAY = 24 * 60 * 60 * 1000;
public static final int ONE_HOUR = 60 * 60 * 1000;
public static final int HALF_HOUR = 30 * 60 * 1000;

}
