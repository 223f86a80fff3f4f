/*
 * Holds the request fields for the book-content API, namely name, version, and the ecode and
 * session flags, plus markerId.
 */
package com.alibaba.ailabs.ar.mtop.bookContent;

import mtopsdk.mtop.domain.IMTOPDataObject;

public class MtopAlibabaAilabsShennongBookContentRequest implements IMTOPDataObject {

	public String API_NAME = "mtop.alibaba.ailabs.shennong.book.content";
	// API version
	public String VERSION = "1.0";
	/**
	 * NEED_ECODE上要和API要求一致，请注意！若无定义，取false
	 * 需要ecode则为true；
	 */
	public boolean NEED_ECODE = false;
	/**
	 * true表示该接口会根据用户session信息，对该接口的请求进行DDos防刷；
	 */
	public boolean NEED_SESSION = false;

	/**
	 * Stays null unless set, and getPlayList fills it from its argument.
	 */
	public String markerId = null;

}
