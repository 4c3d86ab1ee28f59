/*
 * Stand-in for the MO9 (mokredit) pay plugin class of the same name: the order settings passed
 * to MktPayment as the Intent extra "mokredit_android".
 */
package com.mokredit.payment;

import java.io.Serializable;

public class MktPluginSetting implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The MO9 pay URI from the platform server. */
	private String uri;

	public MktPluginSetting(String uri) {
		this.uri = uri;
	}

	String getUri() {
		return uri;
	}
}
