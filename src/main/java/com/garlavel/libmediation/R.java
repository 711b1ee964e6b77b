package com.garlavel.libmediation;

public final class R {


	private R(){}
	
	public static final class layout {
		public static final int privacy_progressbar=0x7f0a002f;
		public static final int privacy_website=0x7f0a0030;
	
		private layout(){}
	}
	
	public static final class id{
		public static final int id_webview=0x7f08006f;
		public static final int load=0x7f08008d;
		public static final int load_text=0x7f08008e;
		
		private id(){}
	}
	
	public static final class style{
		public static final int CustomDialogStyle=0x7f0e00a5;
		public static final int OnScreenHintTextAppearance=0x7f0e00b0;
		
		private style(){}
		
	}
	
	public static final class string{
		public static final int cancle=0x7f0d0021;
		public static final int setting=0x7f0d0054;
		public static final int permission_tips=0x7f0d004b;
		
		private string(){}
	}
}
