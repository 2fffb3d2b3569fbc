package com.DrameRo;

public final class R {
	
	public static final class style {
		public static final int AppBaseTheme=2131427340;
		public static final int AppTheme=2131427384;
		
	}
	
	public static final class string {
		public static final int app_name = 2131230791;
		public static final int hello_world = 2131230807;
		public static final int menu_settings = 2131230809;
	}
}
