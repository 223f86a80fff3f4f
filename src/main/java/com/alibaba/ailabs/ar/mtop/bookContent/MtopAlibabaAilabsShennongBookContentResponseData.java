/*
 * Empty data object for the book-content response, with no fields.
 */
package com.alibaba.ailabs.ar.mtop.bookContent;

import mtopsdk.mtop.domain.IMTOPDataObject;

public class MtopAlibabaAilabsShennongBookContentResponseData implements IMTOPDataObject {
}
