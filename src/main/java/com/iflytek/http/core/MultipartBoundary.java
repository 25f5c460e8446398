package com.iflytek.http.core;

/**
 * Boundary of multipart/form-data bodies; the body writer (cloud/storage/util/HttpUtil) and the
 * request's Content-Type header both name it.
 */
public class MultipartBoundary {

	/**
	 * Must not appear inside any part's data, or the body splits there.
	 */
	public static final String BOUNDARY = "7e1a2f3b4c5d6e7f";
}
