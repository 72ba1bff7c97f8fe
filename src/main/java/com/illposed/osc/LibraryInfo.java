package com.illposed.osc;

import com.illposed.osc.argument.OSCImpulse;

import java.awt.Color;
import java.util.Collections;
import java.util.HashSet;

public final class LibraryInfo {

	static {
		final var packages = new HashSet<Package>();
		packages.add(Package.getPackage("java.lang"));
		packages.add(Package.getPackage("java.util"));
		// The AWT package is added only where Color can be loaded, so platforms without AWT still
		// initialize this class.
		if (hasAwtColor()) {
			packages.add(Color.class.getPackage());
		}
		packages.add(OSCImpulse.class.getPackage());

		Collections.unmodifiableSet(packages);
	}

	/**
	 * @return whether the classes for the AWT part are present in the classpath
	 */
	public static boolean hasAwtColor() {
		try {
			// Loading by name needs no compile-time link; a missing class gives false instead of
			// an error.
			Class.forName("java.awt.Color");
			return true;
		} catch (final ClassNotFoundException ex) {
			return false;
		}
	}

	/**
	 * Checks at runtime.
	 *
	 * @return whether the current Java environment supports {@link java.net.StandardProtocolFamily}.
	 */
	public static boolean hasStandardProtocolFamily() {
		try {
			Class.forName("java.net.StandardProtocolFamily");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
