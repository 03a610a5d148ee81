package com.cylavan.catforce.resources;

public final class R {
	private R() {}

	public static final class xml {
		private xml() {}

		public static final int autobackup_configuration = 0x7f0f0001;
		public static final int network_security_config = 0x7f0f0002;
	}
	public static final class string {
		private string() {}

		public static final int com_appboy_api_key = 0x7f0c001c;
		public static final int com_appboy_firebase_cloud_messaging_sender_id = 0x7f0c0020;
		public static final int com_appboy_inapp_listener_callback_method_name = 0x7f0c0024;
		public static final int com_appboy_inapp_listener_game_object_name = 0x7f0c0025;
		public static final int com_appboy_push_deleted_callback_method_name = 0x7f0c0029;
		public static final int com_appboy_push_deleted_game_object_name = 0x7f0c002a;
		public static final int com_appboy_push_opened_callback_method_name = 0x7f0c002b;
		public static final int com_appboy_push_opened_game_object_name = 0x7f0c002c;
		public static final int com_appboy_push_received_callback_method_name = 0x7f0c002d;
		public static final int com_appboy_push_received_game_object_name = 0x7f0c002e;
		public static final int com_appboy_sdk_flavor = 0x7f0c0030;
	}
	public static final class drawable {
		private drawable() {}

		public static final int notify_icon_large = 0x7f0600a4;
		public static final int notify_icon_small = 0x7f0600a5;
	}
	public static final class bool {
		private bool() {}

		public static final int com_appboy_firebase_cloud_messaging_registration_enabled = 0x7f030003;
		public static final int com_appboy_handle_push_deep_links_automatically = 0x7f030004;
		public static final int com_appboy_inapp_show_inapp_messages_automatically = 0x7f030005;
		public static final int com_appboy_push_adm_messaging_registration_enabled = 0x7f030006;
	}
}
