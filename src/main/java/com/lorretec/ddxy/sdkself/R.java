package com.lorretec.ddxy.sdkself;

public final class R {

	private R() {
	}

}
