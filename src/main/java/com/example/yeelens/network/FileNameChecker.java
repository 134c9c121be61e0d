package com.example.yeelens.network;

public final class FileNameChecker {
	private static final String RESERVED = "/\\:*?\"<>|\0";

	/** Gives the name back when it can name a file, else null. */
	public static String check(String name) {
		if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
			return null;
		}
		for (int i = 0; i < name.length(); i++) {
			if (RESERVED.indexOf(name.charAt(i)) >= 0) {
				return null;
			}
		}
		return name;
	}
}
