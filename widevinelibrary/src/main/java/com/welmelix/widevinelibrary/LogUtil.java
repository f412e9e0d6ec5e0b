/*
 * Static debugging and file helpers: stack dumps to standard error, hex dumps of byte arrays,
 * parent-directory creation, '*' wildcard matching and taking the last segment of a path.
 */
package com.welmelix.widevinelibrary;

import java.io.File;

class LogUtil {
	public static void printCallerStack(){
	    StackTraceElement[] st;
		try {
			st = Thread.currentThread().getStackTrace();
			if (st == null || st.length == 0)
				return;
			for (int i = 0; i<st.length; i++){
				// 1 means this function
				if (i != 1)
					System.err.println(st[i].toString());
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Prints the message first, then the same stack listing as printCallerStack.
	 */
	public static void logError(String error){
		System.err.println(error);
	    StackTraceElement[] st;
		try {
			st = Thread.currentThread().getStackTrace();
			if (st == null || st.length == 0)
				return;
			for (int i = 0; i<st.length; i++){
				// 1 means this function
				if (i != 1)
					System.err.println(st[i].toString());
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Each byte becomes two uppercase hex digits and a space, so negative bytes print unsigned.
	 * For example, {0x0A, -1} gives "0A FF " with a trailing space.
	 */
	public static String bytesToHex(byte[] bytes) {
		String bytesString = "";
		for (byte aByte : bytes) bytesString += String.format("%02X ", aByte);
		return bytesString;
	}
	/**
	 * Returns false when the file has no parent path. Otherwise it returns true if the parent
	 * exists, or the result of mkdirs.
	 */
	public static boolean ensureParentDir(File outFile) {
		File parent;
		if ((parent = outFile.getParentFile()) == null) return false;
		if (parent.exists()) return true;
		if (!parent.exists()) {
			return parent.mkdirs();
		}
		return true;
	}
	/**
	 * Splits the pattern on '*' and finds each piece in order, each search starting after the
	 * previous match. For "a*c" against "xabc", "a" is found at 1, the rest is "bc", and "c" is
	 * found there. Pieces are not anchored, so "xabcx" matches as well.
	 */
	public static boolean matchWildcard(String originString, String MatchString){ 
		String patternStrings[] = MatchString.split("\\*");
		for (String token : patternStrings) {
			int index = originString.indexOf(token);
			if (index == -1) return false;
			
			originString = originString.substring(index + token.length());
		}
		return true;
	}
	/**
	 * Backslashes become slashes, so "C:\dir\a.txt" yields "a.txt". split drops trailing empty
	 * strings, so "dir/" yields "dir" and "/" yields no tokens and is returned unchanged.
	 */
	public static String getFileName(String path){
		path = path.replace('\\', '/');
		String[] token = path.split("/");
		if (token == null) return null;
		if (token.length < 1) return path;
		
		return token[token.length-1];
	}
}
