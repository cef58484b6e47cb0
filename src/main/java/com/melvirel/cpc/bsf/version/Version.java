package com.melvirel.cpc.bsf.version;

public class Version
{
	private static final String	PRODUCT		= "Acme WS-AppServer";
	private static final String	COPYRIGHT	= "Copyright © 2001-06 Acme Software Ltd. All rights reserved.";
	public static final String	VERSION		= "4.2";
	public static final String	SERVICE_PACK= "0";
	private static String		BUILD		= "411";
	private static String		REVISION	= "79500";
	public static final String	OS			= "Windows";
	public static final String	LABEL		= "UNLABELLED";
	private static final String	INTERNAL_LABEL	= ""+ LABEL;

	static
	{
		// A value starting with "$" is replaced by "-Not Available-". This is why BUILD and
		// REVISION are not final.
		if (BUILD.startsWith("$"))
		{
			BUILD = "-Not Available-";
		}

		if (REVISION.startsWith("$"))
		{
			REVISION = "-Not Available-";
		}
	}

	/**
	 * Returns the version number.
	 *
	 * @return Version number.
	 */
	public static String getVersion()
	{
		return VERSION;
	}

	/**
	 * Returns the build number.
	 *
	 * @return Build number.
	 */
	public static String getBuild()
	{
		return BUILD;
	}

	/**
	 * Returns the revision.
	 *
	 * @return Revision.
	 */
	public static String getRevision()
	{
		return REVISION;
	}

	/**
	 * Returns the version string.
	 *
	 * @return Version string.
	 */
	public static String getString()
	{
		return getString(false);
	}

	/**
	 * Returns the version string.
	 *
	 * @param detailed  Determines whether you want a verbose description of the version.
	 *
	 * @return Version string.
	 */
	public static String getString(boolean detailed)
	{
		if (detailed)
		{
			return PRODUCT
					+ "\n"
					+ COPYRIGHT
					+ "\n"
					+ "Version: "
					+ VERSION
					+ (SERVICE_PACK.equals("0")?"":" (SP "+SERVICE_PACK+")")
					+ "\n"
					+ "Build: "
					+ BUILD
					+ "\n"
					+ "Revision: " + REVISION;
		}
		else
		{
		    // With the current values this gives PRODUCT followed by " 4.2 Build 411", with no SP
		    // suffix.
		    return PRODUCT + " " + VERSION + " Build " + BUILD + (SERVICE_PACK.equals("0")?"":" (SP "+SERVICE_PACK+")");
		}
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Instance form of the short static string. All state here is static.
		return getString(false);
	}

	public static String getLabel()
	{
		return LABEL;
	}

	public static String getInternalLabel()
	{
		return INTERNAL_LABEL;
	}
}
