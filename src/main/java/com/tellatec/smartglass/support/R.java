package com.tellatec.smartglass.support;

/**
 * Resources of the Tellatec Development Kit
 */
@SuppressWarnings("javadoc")
public final class R {
	private R() {
	}
}
