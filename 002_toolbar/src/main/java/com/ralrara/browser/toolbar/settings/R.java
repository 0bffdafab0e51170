package com.ralrara.browser.toolbar.settings;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int divider_horizontal_dim_dark=0x7f020000;
        public static final int edit=0x7f020001;
        public static final int grabber=0x7f020002;
    }
    public static final class id {
        public static final int ScrollView01=0x7f050004;
        public static final int aboutArrow=0x7f050025;
        public static final int aboutTitle=0x7f050024;
        public static final int analyticsArrow=0x7f05001c;
        public static final int analyticsOptInTitle=0x7f05001b;
        public static final int analyticsOptInToggle=0x7f050008;
        public static final int analyticsTitle=0x7f050007;
        public static final int autoShowToggle=0x7f050013;
        public static final int checkBoxId=0x7f050012;
        public static final int checkBoxTitleId=0x7f050011;
        public static final int descriptiveText=0x7f050005;
        public static final int descriptiveTextId=0x7f050010;
        public static final int disableArrow=0x7f050022;
        public static final int disableToolbarId=0x7f050021;
        public static final int divider1=0x7f050006;
        public static final int divider10=0x7f050014;
        public static final int divider20=0x7f050017;
        public static final int divider30=0x7f05001a;
        public static final int divider40=0x7f05001d;
        public static final int divider50=0x7f050020;
        public static final int divider60=0x7f050023;
        public static final int divider7=0x7f050026;
        public static final int editicon=0x7f050009;
        public static final int grabbericon=0x7f05000a;
        public static final int icon=0x7f050000;
        public static final int itemlabel=0x7f05000b;
        public static final int label=0x7f050002;
        public static final int manageArrow=0x7f050016;
        public static final int menu_ext_main=0x7f05000c;
        public static final int message=0x7f050003;
        public static final int mygrabber=0x7f05000e;
        public static final int privacyArrow=0x7f05001f;
        public static final int privacyTitle=0x7f05001e;
        public static final int prompt1=0x7f05000d;
        public static final int prompt2=0x7f05000f;
        public static final int reorgButtonTitle=0x7f050015;
        public static final int title=0x7f050001;
        public static final int tutorialArrow=0x7f050019;
        public static final int tutorialTitle=0x7f050018;
        public static final int webHistoryTitle=0x7f050027;
        public static final int webHistoryToggle=0x7f050028;
        public static final int webview=0x7f050029;
    }
    public static final class layout {
        public static final int edit_extension=0x7f030000;
        public static final int menu_analytics_prefs=0x7f030001;
        public static final int menu_extensions_pref_item=0x7f030002;
        public static final int menu_extensions_preference=0x7f030003;
        public static final int menu_firsttime_analytics=0x7f030004;
        public static final int menu_settings_prefs=0x7f030005;
        public static final int menu_webview_prefs=0x7f030006;
        public static final int menu_webview_tutorial=0x7f030007;
    }
    public static final class string {
        public static final int aboutDialogTitle=0x7f040011;
        public static final int aboutFile=0x7f040013;
        public static final int aboutText=0x7f040012;
        public static final int analyticsDescrText=0x7f04000b;
        public static final int analyticsDialogTitle=0x7f04000d;
        public static final int analyticsOptInText=0x7f04000a;
        public static final int analyticsOptInToggleTitle=0x7f04000c;
        public static final int autoShowText=0x7f040001;
        public static final int back=0x7f04001e;
        public static final int cancel=0x7f040021;
        public static final int close=0x7f04001d;
        public static final int create=0x7f040024;
        public static final int delete=0x7f040022;
        public static final int delete_confirm_msg1=0x7f040030;
        public static final int delete_confirm_msg2=0x7f040031;
        public static final int delete_confirm_title=0x7f04002f;
        public static final int disableToolbarDialogMsg=0x7f040009;
        public static final int disableToolbarDialogTitle=0x7f040008;
        public static final int disableToolbarText=0x7f040007;
        public static final int edit_dialog_create_name_no_title=0x7f040026;
        public static final int edit_dialog_create_title=0x7f040025;
        public static final int edit_dialog_edit_title=0x7f040027;
        public static final int edit_dialog_msg1=0x7f040028;
        public static final int edit_dialog_msg2=0x7f040029;
        public static final int edit_error_msg=0x7f04002a;
        public static final int edit_extension_title=0x7f04002d;
        public static final int fbloggedout=0x7f040005;
        public static final int fblogout=0x7f040004;
        public static final int file_loading=0x7f040034;
        public static final int file_na=0x7f040035;
        public static final int firsttime_analyticsDescrText=0x7f04000f;
        public static final int firsttime_analyticsDialogTitle=0x7f04000e;
        public static final int firstttime_analyticsCheckBoxTitle=0x7f040010;
        public static final int loading=0x7f040033;
        public static final int menubar_settings_dialog_title=0x7f040000;
        public static final int menubar_settings_title=0x7f040002;
        public static final int moveprompt1=0x7f04002b;
        public static final int moveprompt2=0x7f04002c;
        public static final int next=0x7f04001f;
        public static final int off=0x7f04001b;
        public static final int ok=0x7f04001c;
        public static final int on=0x7f04001a;
        public static final int privacyDialogTitle=0x7f040014;
        public static final int privacyFile=0x7f040016;
        public static final int privacyText=0x7f040015;
        public static final int remove=0x7f04002e;
        public static final int reorgButtons=0x7f040003;
        public static final int save=0x7f040020;
        public static final int settings=0x7f040023;
        public static final int simple_date_format=0x7f040032;
        public static final int tutorialDialogTitle=0x7f040017;
        public static final int tutorialFile=0x7f040019;
        public static final int tutorialText=0x7f040018;
        public static final int webHistoryOptInText=0x7f040006;
    }
}
