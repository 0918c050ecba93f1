/*
 * Holds the constants that ad pages are built from: URL and HTML/JavaScript templates with
 * <{NAME}> placeholders, the regexes that match those placeholders, ad size and limits, plus two
 * input checks for keys and integers.
 */
package jp.co.welverex.sane.android;

class Resources {
	static final class string {
		/**
		 * <{SUBDOMAIN}> and <{ADID}> are placeholders, filled in by the replace regexes below.
		 */
		static final String def_url_domain = "<{SUBDOMAIN}>.sane.welverex.co.jp";
		static final String def_url_template = "http://"
				+ string.def_url_domain + "/cfdrM/cfdrMdef0_<{ADID}>_min.js";

		static final String ad_id_name = "CWADID";
		/**
		 * spe00001_3 and spe00000_0 match, but spe00010_3 does not, because the fifth digit must
		 * be 1-9 unless all five are zero.
		 */
		static final String ad_id_regex = "(spe([0-9]{4}[1-9]|00000))_[0-9]";
		
		/**
		 * Braces are escaped because { is a regex quantifier character, so these patterns match
		 * the literal placeholders.
		 */
		static final String sub_domain_replace_regex = "<\\{SUBDOMAIN\\}>";
		static final String ad_id_replace_regex = "<\\{ADID\\}>";
		static final String div_id_replace_regex = "<\\{DIVID\\}>";
		static final String attr_replace_regex = "<\\{ATTR\\}>";
		static final String def_url_replace_regex = "<\\{DEFURL\\}>";		
		
		static final String template_url = "templateUrl";
	}
	
	static final class data {
		static final String js_template = 
				"javascript:cw.RTTavailable=false;"
				+ "cw.genApPrms=<{ATTR}>;"
				+ "cw.reinvoke();"
				+ "cw.RTTavailable=true;"
				+ "cw.adInvokeRst(\"<{DIVID}>\");";
		
		
		/**
		 * The script tag inside document.write is split into pieces so the HTML parser does not
		 * close the enclosing script early. The ?_ plus cw_random suffix makes each script URL
		 * unique, and the 320x50 px body matches defs.AD_WIDTH and AD_HEIGHT.
		 */
		static final String html_template =
				"<!DOCTYPE html>"
				
				+ "<html><head>"
				
				+ "<meta charset=\"UTF-8\" />"
				
				+ "<title>Exchanged By Wing It</title>"
				+ "<script type=\"text/javascript\">"
				+ "if(typeof cw=='undefined'){cw={};};"
				+ "cw.isAPS=true;"
				+ "cw.RTTavailable=true;"
				+ "cw.SDKVer=" + _sdk_ver +";"
				+ "var nowimpl=!!Date.now;"
				+ "cw_now=nowimpl?Date.now():+new Date;"
				+ "cw_random=cw_now+Math.round(Math.random()*100000000);"
				+ "if(!cw_pageNum)var cw_pageNum=cw_random;"
				+ "document.write('<sc'+'ript type=\"text/javascript\" src=\"<{DEFURL}>?_'+cw_random+'\" charset=\"UTF-8\"><\\/scr'+'ipt>');"
				+ "</script>"				
				+ "<style>"
				+ "*{margin:0;padding:0}"
				+ "html,body{width:320px;height:50px;background-color:transparent;}"
				+ "</style>"				
				
				+ "</head>"
				+ "<body>"
				+ "<div id=\"<{DIVID}>\">"
				+ "<script type=\"text/javascript\" charset=\"UTF-8\">"
				+ "cw.genApPrms=<{ATTR}>;"
				+ "cw.adInvoke(\"<{DIVID}>\");"
				+ "</script></div></body></html>"
					;
	}
	
	// valid key character: head [A-Z_-], rest [A-Z0-9_-]
	static boolean isValidKeyString(String keyStr)
			throws IllegalCharacterException {
		// Returns true or throws, never false: the first char must be A-Z, _ or -, and the rest
		// may also be 0-9. AB-1 passes, 1AB fails on its first char, and Ab fails on b.
		final String IllegalCharacterError = "Key is null";
		final String EmptyStringError = "Key Length == 0";
		// Key must Include valid Character
		final String ContainsCharacterNotAZ_Error = "Key Contains Character Not A-Z/_";
		// Key head char must A-Z or _ or '-'
		final String FirstCharacterOfKeyMustAZ_Error = "FirstCharacter of Key is not A-Z/_";

		if (keyStr == null) {
			throw new IllegalCharacterException(IllegalCharacterError);
		}
		if (keyStr.length() == 0) {
			throw new IllegalCharacterException(EmptyStringError);
		}

		char headChar = keyStr.charAt(0);
		boolean isHeadValid = (('A' <= headChar) && (headChar <= 'Z'))
				|| ('_' == headChar) || ('-' == headChar);
		if (!isHeadValid) {
			throw new IllegalCharacterException(FirstCharacterOfKeyMustAZ_Error);
		}

		if (!(1 < keyStr.length())) {
			return true;
		}

		for (int i = 1; i < keyStr.length(); i++) {
			char _c = keyStr.charAt(i);
			if (('A' <= _c && _c <= 'Z') || ('0' <= _c && _c <= '9')
					|| '_' == _c || '-' == _c) {
				continue;
			}
			throw new IllegalCharacterException(ContainsCharacterNotAZ_Error);
		}
		return true;
	}


	/**
	 * parseInt also throws NumberFormatException for null and for values outside int range, such
	 * as 3000000000, so both give false.
	 */
	static boolean isInteger(final String numStr) {
		boolean ret = false;
		try {
			Integer.parseInt(numStr);
			ret = true;
		} catch (NumberFormatException e) {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Read by the initializer of data.html_template, which emits cw.SDKVer=20400.
	 */
	private static int _sdk_ver = 20400;
	
	static class defs {
		public static final int AD_WIDTH = 320;
		public static final int AD_HEIGHT = 50;

		/**
		 * 86400000 ms is 24 hours.
		 */
		static final long UPDATE_INTERVAL_MILLI_SEC = 86400000;
		static final int MAX_ATTR_STR_LENGTH = 1024;
	}
}
