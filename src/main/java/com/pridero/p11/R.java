package com.pridero.p11;

/** 自动生成的帮助类 资源管理文件 */
public final class R {
	public static final class anim {
		public static final int infromleft = 0x7f040000;
		public static final int infromright = 0x7f040001;
		public static final int outtoleft = 0x7f040002;
		public static final int outtoright = 0x7f040003;
		public static final int pophidden_anim = 0x7f040004;
		public static final int popshow_anim = 0x7f040005;
		public static final int zoomin = 0x7f040006;
		public static final int zoomout = 0x7f040007;
	}
	public static final class attr {
	}
	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f050000;
		public static final int activity_vertical_margin = 0x7f050001;
	}
	public static final class drawable {
		public static final int ic_launcher = 0x7f020000;
		public static final int progressbg = 0x7f020001;
		public static final int zhifubao = 0x7f020002;
	}
	public static final class id {
		public static final int AlphaImage = 0x7f09000c;
		public static final int Bar_Jindu = 0x7f090004;
		public static final int BgImage = 0x7f090001;
		public static final int Down_btn = 0x7f090008;
		public static final int Down_jindu = 0x7f09000a;
		public static final int Down_jintext = 0x7f09000b;
		public static final int Down_text = 0x7f090009;
		public static final int Down_view = 0x7f090007;
		public static final int LoadImage = 0x7f090003;
		public static final int MainFace = 0x7f090016;
		public static final int MainView = 0x7f090000;
		public static final int Text_Jindu = 0x7f090005;
		public static final int action_settings = 0x7f090017;
		public static final int back = 0x7f09000e;
		public static final int btn_cancel = 0x7f090006;
		public static final int classname = 0x7f090011;
		public static final int imagePay1 = 0x7f090014;
		public static final int price = 0x7f090013;
		public static final int quanju = 0x7f09000d;
		public static final int text1 = 0x7f090010;
		public static final int text2 = 0x7f090012;
		public static final int webView1 = 0x7f090002;
		public static final int zhiFu = 0x7f090015;
		public static final int infobox = 0x7f09000f;
	}
	public static final class layout {
		public static final int activity_dir = 0x7f030000;
		public static final int activity_home = 0x7f030001;
		public static final int activity_pay = 0x7f030002;
		public static final int activity_paysel = 0x7f030003;
		public static final int activity_study = 0x7f030004;
	}
	public static final class menu {
		public static final int home = 0x7f080000;
	}
	public static final class string {
		public static final int action_settings = 0x7f060001;
		public static final int app_id = 0x7f060003;
		public static final int app_name = 0x7f060000;
		public static final int hello_world = 0x7f060002;
	}
	public static final class style {
		public static final int AppBaseTheme = 0x7f070000;
		public static final int AppTheme = 0x7f070002;
		public static final int mypopwindow_anim_style = 0x7f070001;
	}
}
