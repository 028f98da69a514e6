package com.sap.b1i.adapter.smtp;

/**
 * Tells a class its own name, so that a logger can be named after the class that declares it.
 */
public class ClassNameRetriever {

	private ClassNameRetriever() {
	}

	/**
	 * @return the name of the class whose code calls this method
	 */
	public static String getClassName() {
		return new Throwable().getStackTrace()[1].getClassName();
	}
}
