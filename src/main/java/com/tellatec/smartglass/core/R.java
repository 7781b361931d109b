package com.tellatec.smartglass.core;

public final class R {
	private R() {
	}
}
