/*
 * Typed response wrapper for the book-content API, where getData returns whatever setData stored,
 * or null if nothing was set.
 */
package com.alibaba.ailabs.ar.mtop.bookContent;

import mtopsdk.mtop.domain.BaseOutDo;

public class MtopAlibabaAilabsShennongBookContentResponse extends BaseOutDo {
	public MtopAlibabaAilabsShennongBookContentResponseData data;

	@Override
	public MtopAlibabaAilabsShennongBookContentResponseData getData() {
		return this.data;
	}

	public void setData(MtopAlibabaAilabsShennongBookContentResponseData data) {
		this.data = data;
	}
}
