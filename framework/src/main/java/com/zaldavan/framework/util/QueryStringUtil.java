/*
 * Builds links from the current JSP request: its path, its other parameters re-encoded, and a url
 * with one parameter added.
 */
package com.zaldavan.framework.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * 请求地址及参数的工具
 */
public class QueryStringUtil {

	/**
	 * 当前请求不带参数的地址
	 */
	public static String getURL(PageContext pageContext) {
		// The request URI leaves out the query string.
		return ((HttpServletRequest) pageContext.getRequest()).getRequestURI();
	}

	/**
	 * 当前请求除name以外的全部参数，已做URL编码，如：a=1&b=2
	 */
	public static String getQueryString(PageContext pageContext, String name) {
		ServletRequest request = pageContext.getRequest();
		StringBuffer sb = new StringBuffer();
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String _name = (String) names.nextElement();
			// Exact, case-sensitive match; a null name excludes nothing.
			if (_name.equals(name)) {
				continue;
			}
			String[] values = request.getParameterValues(_name);
			// A parameter with several values repeats its name, as in a=1&a=2.
			for (int i = 0; i < values.length; i++) {
				if (sb.length() > 0) {
					sb.append("&");
				}
				sb.append(encode(_name)).append("=").append(encode(values[i]));
			}
		}
		return sb.toString();
	}

	/**
	 * 在url后加上参数name=value
	 */
	public static String getURL(String url, String name, String value) {
		// Uses & when the url already contains ?, and adds name and value as given, without
		// encoding them.
		return new StringBuffer(url).append(url.indexOf("?") >= 0 ? "&" : "?").append(name).append("=").append(value).toString();
	}

	private static String encode(String s) {
		try {
			// UTF-8 is a charset every Java platform must support, so this exception is not
			// expected.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
