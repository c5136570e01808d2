package com.lorretec.ddxy.sdkttlog;

public final class R {

	public static final class string {

		public static final int app_name = 0x7f0a001f;

		//for time ago
		public static final int hours_ago = 0x7f0a0020;
		public static final int just_now = 0x7f0a0021;
		public static final int minutes_ago = 0x7f0a0022;

		private string() {
		}
	}

	private R() {
	}

}
