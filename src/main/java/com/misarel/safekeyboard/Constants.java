package com.misarel.safekeyboard;

/**
 * Names shared by the library's classes.
 */
public class Constants {

	/** The package that KeyboardDialog's resources are packaged under: the manifest's package. */
	public static final String MOTHER_PKGNAME = "com.misarel.safekeyboard";
}
