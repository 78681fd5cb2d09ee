/*
 * Decides whether a request path fits a URL pattern in which a "{...}" segment stands for one
 * variable path segment; a pattern without "{" must equal the path exactly.
 */
package com.melsatro.bo.webconnect.core.web.service;

public class RESTURIMatcher {
	
	public static boolean isMatchedPath(String requestPath, 
			String pattern) {
		return matchDynamic(requestPath, pattern);
	}

	private static boolean matchDynamic(String requestPath, String pattern) {
		if (pattern.indexOf('{') == -1) {
			return requestPath.equals(pattern);
		}

		int requestPos = 0;
		int patternPos = 0;

		for (; requestPos < requestPath.length()
				&& patternPos < pattern.length(); requestPos++, patternPos++) {

			// A "{" starts a variable only when needJump finds a "}" before any other "{";
			// otherwise it is compared as a literal character.
			if (pattern.charAt(patternPos) == '{' && needJump(pattern, patternPos+1)) {
				while (pattern.charAt(patternPos) != '}') {
					patternPos++;
				}
				
				// If either string has no further "/", the variable is the last segment and the
				// match holds only when neither has one: "/users/{id}" against "/users/42" is
				// true, against "/users/42/x" is false.
				if (!hasSlash(pattern, patternPos) || !hasSlash(requestPath, requestPos)) {
					return !hasSlash(pattern, patternPos) && !hasSlash(requestPath, requestPos);
				}

				// Both positions stop on the next "/", and the loop's increments then step past
				// it, so comparison resumes after the slash.
				while (requestPos < requestPath.length()
						&& requestPath.charAt(requestPos) != '/') {
					requestPos++;
				}

				while (patternPos < pattern.length()
						&& pattern.charAt(patternPos) != '/') {
					patternPos++;
				}

				if (!(hasSlash(pattern, patternPos)) && !(hasSlash(requestPath, requestPos))) {
					return false;
				}

			} else if (pattern.charAt(patternPos) != requestPath.charAt(requestPos)) {
				return false;
			}
		}
		return (requestPos == requestPath.length() && patternPos == pattern
				.length());
	}
	
	private static boolean needJump(String pattern, int beginPos) {
		for(int i = beginPos; i < pattern.length(); i++){
			if(pattern.charAt(i) == '{'){
				return false;
			}else if(pattern.charAt(i) == '}') {
				return true;
			}
		}
		return false;
	}

	private static boolean hasSlash(String input, int beginPos) {
		for(int i = beginPos; i < input.length(); i++){
			if(input.charAt(i) == '/'){
				return true;
			}
		}
		return false;
	}
}
