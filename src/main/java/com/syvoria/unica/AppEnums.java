/*
 * Holds the app's shared enumerations: numeric result codes with a reverse lookup, connection
 * states and modes, main tabs, SMS kinds, and the screens that fragments record in
 * ConnectionTaskFragment.currentListType.
 */
package com.syvoria.unica;

public class AppEnums {

	enum ResultCode {
		RES_OK(0), RES_ERROR(1), RES_NO_CONNECTION(2), RES_CANT_CONNECT(3), RES_ALREADY_CONNECTED(
				4), RES_ALREADY_DISCONNECTED(5), RES_INTERFACE_UNK(6), RES_TIMEOUT(
						7), RES_ACCESS_DENIED(8), RES_NETWORK_UNREACHABLE(
								9), RES_NO_ROUTE_TO_HOST(
										10), RES_ERR_NO_MSG(11);

		private final int code;

		private ResultCode(int c) {
			this.code = c;
		}

		/**
		 * Get correct Code from integer
		 *
		 * @param code
		 *            code index
		 */
		static ResultCode fromCode(int code) {
			// Linear scan over all constants. The codes are unique from 0 to 11, so fromCode(7)
			// returns RES_TIMEOUT, while a number outside that range, such as 12 or -1, falls
			// through to null, which callers must handle.
			for (ResultCode ec : ResultCode.values()) {
				if (ec.getCode() == code) {
					return ec;
				}

			}
			return null;
		}

		/**
		 *
		 * @return Code as integer
		 */
		public int getCode() {
			return code;
		}
	}

	public enum ConnectionState {
		isConnected(0), isNotConnected(1), isConnecting(2), isDisconnecting(
				3), isCloudConnecting(4);

		private final int value;

		private ConnectionState(int value) {
			this.value = value;
		}
	}

	public enum ConnectionMode {
		QUERY_MVSNET, DEVICE_MVSNET, DEVICE_DIRECT, DEVICE_CLOUD
	}

	public enum MainTab {
		HOME, SETTINGS, ABOUT
	}

	public enum SmsType {
		HOME_SMS, OUT_SMS, PHOTO_SMS
	}
	
	public enum Screen {
		NEW_EDIT_DEVICE,
		HOME, HOME_SMS, SETTINGS, LOGIN, DEVICE_LIST, EMPTY,
		ANOMALIES, INFO_ALARMED_ZONE, MEM_ALARM, MEM_ALARM_AREA, HIS_EVENT,
		PHOTO, PHOTO_LIST, FORCE_INS, ADD_PHOTO_BUTTON, EDIT_AREA, ADD_HOME_SMS_BUTTON, ADD_OUT_SMS_BUTTON,
		USERS_LIST, USER_DETAIL, NOTIFICATIONS, ABOUT, OUTPUTS_LIST, EV_PROG_LIST, MOTORS_LIST, SMOKE_GEN_LIST,
		MANAGE, SEC_COMPANY, GSM, ZONES, UTILITY, EDIT_VIGIL,
		CAMERAS, CAMERA_LIVE;
	}
}
