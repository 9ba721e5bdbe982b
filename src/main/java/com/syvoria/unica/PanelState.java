/*
 * Keeps the in-memory state of one panel connection: zones, areas, outputs, users, logs, message
 * lines and status icons, all plain Java objects. The constructor calls reset, which fills the log
 * list with 200 placeholders, and then builds fixed tables of 15 areas with 100 lines each, a
 * 100-line message buffer and 167 zones, each with neutral defaults. Most nested enums map an
 * integer code to a constant through fromCode, which returns null for an unknown code. The setters
 * find or create an entry before changing one field: outputs are matched by index and OutputType
 * through findOutput, and users are keyed by index in userSettings.
 */
package com.syvoria.unica;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class holds the data related to the connection with the panel.
 * It is free from references to external components (except of course to
 * other java objects), to guarantee it's a pure data class.
 *
 */

public class PanelState {

    /**
     * Kind of a ControlEntry. findOutput compares these constants directly, so the stored code
     * plays no part in matching, and this enum has no fromCode lookup.
     */
    public enum OutputType {
        OUT(0), MOTOR(1), EVPROG(2), SMOKEGEN(3);
        private int code;
        OutputType (int i) {
            code = i;
        }
    }
	
	/**
	 * One output of any kind. findOutput matches an entry by outputIndex and outputType together,
	 * so the same index can exist once per type. Fields not set by the setter that created the
	 * entry stay null (sectionHeader stays false).
	 */
	public class ControlEntry {
		OutputType outputType;
		OutputEnable enableState;	// Enablement status
		OutputState state; 			// State-of-being
		String label;				// Name descriptor
		/**
		 * Index of the output, unique only together with outputType; setMotorName(2, ...) and
		 * setOutputName(2, ...) make two separate entries.
		 */
		int outputIndex;
		boolean sectionHeader;
	}
	
	/**
	 * Settings for one user, stored in userSettings under the index passed to the setters. Fields
	 * not set by any setter stay null, except the four view flags that the constructor defaults.
	 */
	public class UserEntry {
        String label;
        UserEnable enable;
        RemoteControlEnable rcEnable;
        TagRegistered tagRegistered;
        CodeTastEnableView codeTastEnable;
        TagView tagView;
        RadiocomView radiocomView;
        AccessRemoteView accessRemoteView;
        /**
         * Set only by setIndex and independent of the table key: setIndex(3, 7) stores an entry
         * under key 3 whose index is 7.
         */
        int index;
		
		/**
		 * Defaults the four view flags to NO, so a user created by an unrelated setter reports
		 * them as not shown. setRemoteControlEnable and setTagRegistered later switch radiocomView
		 * and tagView to YES.
		 */
		public UserEntry () {
            codeTastEnable = CodeTastEnableView.USER_COD_TAST_ENABLE_VIEW_NO;
            tagView = TagView.USER_TAG_VIEW_NO;
            radiocomView = RadiocomView.USER_RADIOCOM_VIEW_NO;
            accessRemoteView = AccessRemoteView.USER_ACC_REM_VIEW_NO;
		}
	}
    /**
     * One log record. reset fills the list with entries whose number is -1 and type is 0, and
     * their strings stay null.
     */
    class LogEntry {
        public int number;
        public int type;
        public String date;
        public String time;
        public String source;
        public String text;
    }

    class AreaEntry {
		AreaStatus status;		// 0 = disarmed, 1 = perim, 2 = armed, 3 = unknown
		AreaArmedZones armedZones;	// Aligned with AREA_ARMED_ZONES_*
		AreaMemAlarm memAlarm;		// 1 if memory alarm 
		AreaAccessState access;		// 1 if the area is accessible
		String name;		// Area name
		/**
		 * The PanelState constructor fills this with 100 empty strings per area.
		 */
		String lines[];		// Array of status lines for each area
		/**
		 * eventCount and lastIndex both start at 0 in the constructor.
		 */
		int eventCount;
		int lastIndex;
	}
	
	/**
	 * The constructor gives the buffer 100 empty strings and sets head and count to 0.
	 */
	class MessageBuffer {
		String [] lines;		// Array of single message lines
		int head;
		int count;
	}

    /**
     * The constructor sets access, level, active, camera and name on each of the 167 preset zones.
     * zoneEnable, description and assignedAreas stay null until set elsewhere.
     */
    class ZoneEntry {
		ZoneAccess	access;			// 1 = can access this zone
        ZoneEnable  zoneEnable;     // 1 = enable zone
        ZoneLevel	level;			// 0 = low, 1 = high, 2 = unknown
		String		name;			// Zone name
        String      description;    // Zone description
        String      assignedAreas;
        ZoneActive  active;         // 1 if active, 0 if not, 2 unknown
        CameraStatus camera;

        /**
         * Sets nothing; the PanelState constructor fills in the defaults after creating each
         * entry.
         */
        ZoneEntry() {
        }
	}
//  -----------------------------------------------------------------------
    ArrayList<LogEntry> logs = new ArrayList<LogEntry>(); //list of all the buffered log entries to current time

    /**
     * Set back to 0 by reset together with the log list.
     */
    int eventCount;
	/**
	 * reset sets this to false; no method here sets it to true.
	 */
	boolean ready;					// Readiness flag, cleared on reset
	boolean busy;					// Is stuff going on on the panel?
	String remainingCredit;			// Remaining credit, shown on the GSM screen
	String remainingDays;			// Remaining days, shown on the GSM screen
	
	/**
	 * Holds 167 entries after construction, so positions 0 to 166 can be read right away.
	 */
	ArrayList<ZoneEntry> zones = new ArrayList<ZoneEntry>();
	
	// User labels and settings, keyed by user index and created on demand.
    Hashtable<Integer, UserEntry> userSettings = new Hashtable<Integer, UserEntry>();
	
	/**
	 * Holds outputs of every OutputType in one list. It is searched linearly by findOutput, and
	 * each setter appends to it only after a failed lookup.
	 */
	ArrayList<ControlEntry> outputs= new ArrayList<ControlEntry>();
    ArrayList<String> anomalies = new ArrayList<String>();
    ArrayList<String> alarmedZoneNames = new ArrayList<String>();        // Alarmed zones list
    ArrayList<String> eventNames = new ArrayList<String>();
	
	// Additional status flags
    Boolean locUsrTagEnabled 		= false,
        userCredentialsEnabled 		= false,
        locUsrTastEnabled 		= false,
        tagActive 		= false,
        manutEnabled	= false,
        manutActive 	= false,
        testSensorEnabled 	= false,
        testSensorActive 	= false,
        connection 	= false,
        radioComEnabled 	= false,
        radioComActive 	= false,
        onDemandEnabled 	= false,
        onDemandActive 		= false,
        radiocom 	= false,
        gsmActive	= false,
        testSirenEnabled = false;

	
	// UI components state and data
	int anomalyIndex, anomalyCount, alarmedZoneIndex, alarmedZoneCount, eventNameIndex,
		eventNameCount;
	/**
	 * Set to false in the constructor and not changed by any method here.
	 */
	boolean forceInfoReceived = false;
	/**
	 * Sized to 15 in the constructor; each slot holds an AreaEntry with unknown status, "???" as
	 * its name and access set to NO.
	 */
	AreaEntry [] areas;
	MessageBuffer messageBuffer;
    /**
     * The constructor starts these icon and level fields at their absent, OFF or NO_ICON
     * constants, each with code 0.
     */
    BatteryLevel batteryLevel;
    PowerState powerState;
    GsmIcon gsmLevel;
    MaintenanceIcon maintenanceIcon;
    MemoryAlarmIcon memoryIcon;
    AssistanceIcon assistanceIcon;
    DisabledDevicesIcon disabledIcon;
    ExcludedZonesIcon excludedIcon;
    MessagesIcon messagesIcon;
    ConnectionIcon connectionIcon;

    /**
     * Level of a zone. fromCode scans values() in order: fromCode(2) returns ZONE_UNK and
     * fromCode(5) returns null, so callers must handle null.
     */
    public enum ZoneLevel {
		ZONE_LOW (0), ZONE_HIGH (1), ZONE_UNK (2);
		private int code;
		ZoneLevel (int i) {
			code = i;
		}
        /**
         * Linear scan over the constants; returns the first constant whose code equals i, or null
         * when none does.
         */
        static ZoneLevel fromCode(int i) {
            for (ZoneLevel state : ZoneLevel.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }
	}

    /**
     * Zone enabled flag, with codes 0 and 1; any other code gives null from fromCode.
     */
    public enum ZoneEnable {
        ZONE_ENABLE_NO (0), ZONE_ENABLE_YES (1);
        private int code;
        ZoneEnable (int i) {
            code = i;
        }
        static ZoneEnable fromCode(int i) {
            for (ZoneEnable state : ZoneEnable.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }
    }


	/**
	 * Zone access flag with codes 0 and 1; fromCode returns null for any other value.
	 */
	public enum ZoneAccess {
		ZONE_ACCESS_NO (0), ZONE_ACCESS_SI (1);
		private int code;
		ZoneAccess (int i) {
			code = i;
		}
        static ZoneAccess fromCode(int i) {
            for (ZoneAccess state : ZoneAccess.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }
	}

    /**
     * Zone activity. The constructor sets new zones to ZONE_ACTIVE_UNK, code 2.
     */
    public enum ZoneActive {
        ZONE_ACTIVE_NO (0), ZONE_ACTIVE_YES (1) , ZONE_ACTIVE_UNK (2);
        private int code;
        ZoneActive (int i) {
            code = i;
        }
        static ZoneActive fromCode(int i) {
            for (ZoneActive state : ZoneActive.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }

    }

    /**
     * Camera presence for a zone, with codes 0 and 1; new zones start at CAMERA_NO.
     */
    public enum CameraStatus {
        CAMERA_NO (0),CAMERA_YES (1);
        private int code;
        CameraStatus (int i) {
            code = i;
        }
        static CameraStatus fromCode(int i) {
            for (CameraStatus state : CameraStatus.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }

    }

    /**
     * Area arming state. New areas start at AREA_UNKNOWN, code 3; fromCode(4) returns null.
     */
    public enum AreaStatus {
		AREA_DISARMED (0), AREA_PERIM (1), AREA_ARMED (2), AREA_UNKNOWN (3);
		private int code;
		AreaStatus (int i) {
			code = i;
		}
        static AreaStatus fromCode(int i) {
            for (AreaStatus state : AreaStatus.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }
	}
	
	/**
	 * Flag for armed zones in an area, with codes 0 and 1; new areas start at NO.
	 */
	public enum AreaArmedZones {
        AREA_ARMED_ZONES_NO (0), AREA_ARMED_ZONES_YES (1);
        private int code;
        AreaArmedZones (int i) {
			code = i;
		}
        static AreaArmedZones fromCode(int i) {
            for (AreaArmedZones state : AreaArmedZones.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }
	}

    /**
     * Has no fromCode or getCode, so values are assigned as constants, as the constructor does
     * with AREA_MEM_ALARM_NO.
     */
    public enum AreaMemAlarm {
		AREA_MEM_ALARM_NO (0), AREA_MEM_ALARM_YES (1);
		private int code;
		AreaMemAlarm (int i) {
			code = i;
		}
	}
	
	/**
	 * Area access flag with codes 0 and 1; new areas start at AREA_ACCESS_NO.
	 */
	public enum AreaAccessState {
        AREA_ACCESS_NO (0), AREA_ACCESS_YES (1);
        private int code;
        AreaAccessState (int i) {
			code = i;
		}
        static AreaAccessState fromCode(int i) {
            for (AreaAccessState state : AreaAccessState.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }
	}
	
	/**
	 * On or off state of an output. setOutputState converts its int through fromCode, so an
	 * unknown code stores null.
	 */
	public enum OutputState {
        OUT_OFF (0), OUT_ON (1);
        private int code;
        OutputState(int i) {
			code = i;
		}
        static OutputState fromCode(int i) {
            for (OutputState state : OutputState.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }
	}
	
	/**
	 * Output enablement. setOutputEnable converts its int through fromCode, so an unknown code
	 * such as 2 stores null in enableState.
	 */
	public enum OutputEnable {
        OUT_ENABLE_NO (0), OUT_ENABLE_YES (1);
        private int code;
        OutputEnable(int i) {
			code = i;
		}
        static OutputEnable fromCode(int i) {
            for (OutputEnable state : OutputEnable.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }
	}
	
    /**
     * User enable flag, with codes 0 and 1; setUserEnable takes the constant directly.
     */
    public enum UserEnable {
        USER_ENABLE_NO (0), USER_ENABLE_YES (1);
        private int code;
        UserEnable (int i) {
            code = i;
        }
        static UserEnable fromCode(int i) {
            for (UserEnable state : UserEnable.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }
    }
	
	/**
	 * Remote control enable flag; setRemoteControlEnable also marks radiocomView as YES.
	 */
	public enum RemoteControlEnable {
        USER_RC_ENABLE_NO (0), USER_RC_ENABLE_YES (1);
        private int code;
        RemoteControlEnable (int i) {
            code = i;
        }
        static RemoteControlEnable fromCode(int i) {
            for (RemoteControlEnable state : RemoteControlEnable.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }
    }
	
	/**
	 * Tag registration flag; setTagRegistered also marks tagView as YES.
	 */
	public enum TagRegistered {
        USER_TAG_REGISTERED_NO (0), USER_TAG_REGISTERED_YES (1);
        private int code;
        TagRegistered (int i) {
            code = i;
        }
        static TagRegistered fromCode(int i) {
            for (TagRegistered state : TagRegistered.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }
    }
	
	/**
	 * UserEntry's constructor defaults this to USER_COD_TAST_ENABLE_VIEW_NO; setCodeTastEnableView
	 * replaces it.
	 */
	public enum CodeTastEnableView {
        USER_COD_TAST_ENABLE_VIEW_NO (0), USER_COD_TAST_ENABLE_VIEW_YES (1);
        private int code;
        CodeTastEnableView (int i) {
            code = i;
        }
        static CodeTastEnableView fromCode(int i) {
            for (CodeTastEnableView state : CodeTastEnableView.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }

    }
	
	/**
	 * Has no fromCode or getCode; setTagRegistered assigns USER_TAG_VIEW_YES directly.
	 */
	public enum TagView {
		USER_TAG_VIEW_NO (0), USER_TAG_VIEW_YES (1);
		private int code;
		TagView (int i) {
			code = i;
		}
	}
	
	/**
	 * Has no lookup; setRemoteControlEnable assigns USER_RADIOCOM_VIEW_YES directly.
	 */
	public enum RadiocomView {
		USER_RADIOCOM_VIEW_NO (0), USER_RADIOCOM_VIEW_YES (1);
		private int code;
		RadiocomView (int i) {
			code = i;
		}
	}

	/**
	 * UserEntry's constructor defaults this to NO; only setAccessRemoteView changes it.
	 */
	public enum AccessRemoteView {
        USER_ACC_REM_VIEW_NO (0), USER_ACC_REM_VIEW_YES (1);
        private int code;
        AccessRemoteView (int i) {
            code = i;
        }
        static AccessRemoteView fromCode(int i) {
            for (AccessRemoteView state : AccessRemoteView.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }
    }

    /**
     * Battery state. Codes 1 to 3 are the intermediate levels, 4 is good and 5 is dead, so the
     * codes do not rise with charge past 4. fromCode(6) returns null.
     */
    public enum BatteryLevel {
        BATT_ABSENT (0), BATT_LEV_1 (1), BATT_LEV_2 (2), BATT_LEV_3 (3),
        BATT_GOOD (4), BATT_DEAD (5);
        private int code;
        BatteryLevel (int i) {
            code = i;
        }
        static BatteryLevel fromCode(int i) {
            for (BatteryLevel state : BatteryLevel.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }
    }

    public enum PowerState {
        OFF (0), ON (1);
        private int code;
        PowerState (int i) {
            code = i;
        }
        static PowerState fromCode(int i) {
            for (PowerState state : PowerState.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }
    }

    /**
     * Signal level from 0, no icon, up to 6. Unlike the other enums here, getCode is public.
     */
    public enum GsmIcon {
        GSM_NO_ICON (0), GSM_1 (1), GSM_2 (2), GSM_3 (3), GSM_4 (4), GSM_5 (5), GSM_6 (6);
        private int code;
        GsmIcon (int i) {
            code = i;
        }
        static GsmIcon fromCode(int i) {
            for (GsmIcon state : GsmIcon.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        public int getCode() {
            return code;
        }
    }

    /**
     * Maintenance icon flag, with codes 0 and 1; null from fromCode for anything else.
     */
    public enum MaintenanceIcon {
        MAINTENANCE_NO_ICON (0), MAINTENANCE_YES (1);
        private int code;
        MaintenanceIcon (int i) {
            code = i;
        }
        static MaintenanceIcon fromCode(int i) {
            for (MaintenanceIcon state : MaintenanceIcon.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }
    }

    /**
     * Memory alarm icon flag with codes 0 and 1.
     */
    public enum MemoryAlarmIcon {
        MEM_AL_NO_ICON (0), MEM_AL_YES (1);
        private int code;
        MemoryAlarmIcon (int i) {
            code = i;
        }
        static MemoryAlarmIcon fromCode(int i) {
            for (MemoryAlarmIcon state : MemoryAlarmIcon.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }
    }

    /**
     * Assistance icon flag with codes 0 and 1.
     */
    public enum AssistanceIcon {
        ASSISTANCE_NO_ICON (0), ASSISTANCE_YES (1);
        private int code;
        AssistanceIcon (int i) {
            code = i;
        }
        static AssistanceIcon fromCode(int i) {
            for (AssistanceIcon state : AssistanceIcon.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }
    }

    /**
     * Disabled devices icon flag with codes 0 and 1.
     */
    public enum DisabledDevicesIcon {
        DISABLED_DEVICES_NO_ICON (0), DISABLED_DEVICES_YES (1);
        private int code;
        DisabledDevicesIcon (int i) {
            code = i;
        }
        static DisabledDevicesIcon fromCode(int i) {
            for (DisabledDevicesIcon state : DisabledDevicesIcon.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }
    }

    /**
     * Excluded zones icon flag with codes 0 and 1.
     */
    public enum ExcludedZonesIcon {
        EXCLUDED_ZONES_NO_ICON (0), EXCLUDED_ZONES_YES (1);
        private int code;
        ExcludedZonesIcon (int i) {
            code = i;
        }
        static ExcludedZonesIcon fromCode(int i) {
            for (ExcludedZonesIcon state : ExcludedZonesIcon.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }
    }

    /**
     * Messages icon flag with codes 0 and 1.
     */
    public enum MessagesIcon {
        MESSAGES_NO_ICON (0), MESSAGES_YES (1);
        private int code;
        MessagesIcon (int i) {
            code = i;
        }
        static MessagesIcon fromCode(int i) {
            for (MessagesIcon state : MessagesIcon.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }
    }

    /**
     * Connection icon flag with codes 0 and 1; it starts at CONNECTION_NO_ICON.
     */
    public enum ConnectionIcon {
        CONNECTION_NO_ICON (0), CONNECTION_YES (1);
        private int code;
        ConnectionIcon (int i) {
            code = i;
        }
        static ConnectionIcon fromCode(int i) {
            for (ConnectionIcon state : ConnectionIcon.values()) {
                if (state.getCode() == i) {
                    return state;
                }
            }
            return null;
        }
        int getCode() {
            return code;
        }
    }

	/**
	 * Scans outputs in order and returns the first entry whose index and type both match, or null.
	 * The setters here add an entry only after this returns null, so they never create a second
	 * entry for the same pair.
	 */
	public ControlEntry findOutput (int index, OutputType type) {
		for (int i = 0; i < outputs.size(); i ++) {
			if (index == outputs.get(i).outputIndex && type == outputs.get(i).outputType) {
				return outputs.get(i);
			}
		}
		return null;
	}

    /**
     * reset runs first so the log placeholders exist. The fixed tables built after it are not
     * rebuilt by later reset calls.
     */
    public PanelState() {
        reset();
        anomalyIndex = 0;
        anomalyCount = 0;
		alarmedZoneIndex = 0;
		alarmedZoneCount = 0;
		eventNameIndex = 0;
		eventNameCount = 0;
		forceInfoReceived = false;
		// Builds 15 areas, each with 100 blank status lines, so lines[0] to lines[99] are never
		// null.
		areas = new AreaEntry[15];
		for (int i = 0; i < 15; i ++) {
			areas[i] = new AreaEntry();
			areas[i].status = AreaStatus.AREA_UNKNOWN;
			areas[i].armedZones = AreaArmedZones.AREA_ARMED_ZONES_NO;
			areas[i].memAlarm 	= AreaMemAlarm.AREA_MEM_ALARM_NO;
			areas[i].access 	= AreaAccessState.AREA_ACCESS_NO;
			areas[i].name 		= "???";
			areas[i].lines = new String [100];
			for (int j = 0; j < 100; j ++) areas[i].lines[j] = "";
			areas[i].lastIndex 	= 0;
			areas[i].eventCount = 0;
		}
		messageBuffer = new MessageBuffer();
		messageBuffer.lines = new String [100];
		for (int i = 0; i < 100; i ++) messageBuffer.lines [i] = "";
		messageBuffer.count = 0;
		messageBuffer.head = 0;
		// Appends 167 zones to the list, which starts empty, so the list holds exactly 167 after
		// construction.
		for (int i = 0; i < 167; i ++) {
			ZoneEntry e = new ZoneEntry();
			e.access = ZoneAccess.ZONE_ACCESS_NO;
			e.level = PanelState.ZoneLevel.ZONE_UNK;
            e.active = ZoneActive.ZONE_ACTIVE_UNK;
            e.camera = CameraStatus.CAMERA_NO;
            e.name = "???";
			zones.add(e);
		}
        batteryLevel = PanelState.BatteryLevel.BATT_ABSENT;
        powerState = PanelState.PowerState.OFF;
        gsmLevel = PanelState.GsmIcon.GSM_NO_ICON;
        maintenanceIcon = PanelState.MaintenanceIcon.MAINTENANCE_NO_ICON;
        memoryIcon = PanelState.MemoryAlarmIcon.MEM_AL_NO_ICON;
        assistanceIcon = PanelState.AssistanceIcon.ASSISTANCE_NO_ICON;
        disabledIcon = PanelState.DisabledDevicesIcon.DISABLED_DEVICES_NO_ICON;
        excludedIcon = PanelState.ExcludedZonesIcon.EXCLUDED_ZONES_NO_ICON;
        messagesIcon = PanelState.MessagesIcon.MESSAGES_NO_ICON;
        connectionIcon = PanelState.ConnectionIcon.CONNECTION_NO_ICON;
    }

    /**
     * Clears the log list before adding 200 placeholders, so repeated calls keep the size at 200
     * instead of growing it. Zones, areas, outputs and users are left untouched.
     */
    public void reset () {
        logs.clear();
        ready = false;
        eventCount = 0;
        for (int i = 0; i < 200; i++) {	//log buffer starts empty
            LogEntry e = new LogEntry();
            e.type = 0;
            e.number = -1;
            logs.add(e);
        }
    }
       
    /**
     * Finds or creates the OUT entry for this index. A newly created entry has a null label and
     * enableState until setOutputName or setOutputEnable fills them in.
     */
    public void setOutputState(int index, int state) {
        ControlEntry e = findOutput(index, OutputType.OUT);
        if (e == null) {
            e = new ControlEntry();
            e.state = PanelState.OutputState.fromCode(state);
            e.outputIndex = index;
            e.outputType = OutputType.OUT;
            outputs.add(e);
        } else e.state = PanelState.OutputState.fromCode(state);
    }

    /**
     * Gets or creates the user's entry and then always puts it back, because a new entry is not in
     * the table until put. It also marks the radiocom view as shown.
     */
    public void setRemoteControlEnable(int index, PanelState.RemoteControlEnable rce) {
        PanelState.UserEntry u = userSettings.get(index);
        if (u == null) u = new PanelState.UserEntry();
        u.radiocomView = PanelState.RadiocomView.USER_RADIOCOM_VIEW_YES;
        u.rcEnable = rce;
        userSettings.put(index, u);
    }

    /**
     * Besides storing the tag state, sets tagView to YES, so a registered or unregistered tag both
     * count as shown.
     */
    public void setTagRegistered(int index, PanelState.TagRegistered t) {
        PanelState.UserEntry u = userSettings.get(index);
        if (u == null) u = new PanelState.UserEntry();
        u.tagRegistered = t;
        u.tagView = PanelState.TagView.USER_TAG_VIEW_YES;
        userSettings.put(index, u);
    }

    /**
     * Changes only accessRemoteView; a new entry keeps the constructor's other defaults.
     */
    public void setAccessRemoteView(int index, AccessRemoteView aRV) {
        PanelState.UserEntry u = userSettings.get(index);
        if (u == null) u = new PanelState.UserEntry();
        u.accessRemoteView = aRV;
        userSettings.put(index, u);
    }

    /**
     * Get-or-create as in the other user setters; replaces the default NO with the given value,
     * which may be null.
     */
    public void setCodeTastEnableView(int index, PanelState.CodeTastEnableView codTE) {
        PanelState.UserEntry u = userSettings.get(index);
        if (u == null) u = new PanelState.UserEntry();
        u.codeTastEnable = codTE;
        userSettings.put(index, u);
    }

    /**
     * Stores the enable flag as given; a null argument stores null.
     */
    public void setUserEnable(int index, UserEnable uE) {
        PanelState.UserEntry u = userSettings.get(index);
        if (u == null) u = new PanelState.UserEntry();
        u.enable = uE;
        userSettings.put(index, u);
    }

    /**
     * Sets the user's label, creating the entry with default view flags if this index is new.
     */
    public void setLabel(int index, String s) {
        PanelState.UserEntry u = userSettings.get(index);
        if (u == null) u = new PanelState.UserEntry();
        u.label = s;
        userSettings.put(index, u);
    }

    /**
     * Uses the same OUT entry as setOutputState and setOutputName: setOutputName(4, "x") followed
     * by setOutputEnable(4, 1) updates one entry rather than adding a second.
     */
    public void setOutputEnable(int index, int enableOut) {
        ControlEntry e = findOutput(index, OutputType.OUT);
        if (e == null) {
            e = new ControlEntry();
            e.enableState = PanelState.OutputEnable.fromCode(enableOut);
            e.outputIndex = index;
            e.outputType = OutputType.OUT;
            outputs.add(e);
        } else e.enableState = PanelState.OutputEnable.fromCode(enableOut);
    }

    /**
     * Looks up with type MOTOR, so an OUT output with the same index is left alone.
     */
    public void setMotorName(int index, String s) {
        ControlEntry e = findOutput(index, OutputType.MOTOR);
        if (e == null) {
            e = new ControlEntry();
            e.label = s;
            e.outputIndex = index;
            e.outputType = OutputType.MOTOR;
            outputs.add(e);
        } else e.label = s;
    }

    /**
     * Stores i in the entry found under key index; the key itself stays as it is.
     */
    public void setIndex(int index, int i) {
        PanelState.UserEntry u = userSettings.get(index);
        if (u == null) u = new PanelState.UserEntry();
        u.index = i;
        userSettings.put(index, u);
    }

    /**
     * Names a programmable event entry of type EVPROG; it sets only the label, and state and
     * enableState stay null.
     */
    public void setProgEventName(int index, String s) {
        ControlEntry e = findOutput(index, OutputType.EVPROG);
        if (e == null) {
            e = new ControlEntry();
            e.label = s;
            e.outputIndex = index;
            e.outputType = OutputType.EVPROG;
            outputs.add(e);
        } else e.label = s;
    }

    /**
     * Labels the SMOKEGEN entry for this index, creating it if needed.
     */
    public void setSmokeName(int index, String s) {
        ControlEntry e = findOutput(index, OutputType.SMOKEGEN);
        if (e == null) {
            e = new ControlEntry();
            e.label = s;
            e.outputIndex = index;
            e.outputType = OutputType.SMOKEGEN;
            outputs.add(e);
        } else e.label = s;
    }

    /**
     * Labels the OUT entry, the same one that setOutputState and setOutputEnable update.
     */
    public void setOutputName(int index, String s) {
        ControlEntry e = findOutput(index, OutputType.OUT);
        if (e == null) {
            e = new ControlEntry();
            e.label = s;
            e.outputIndex = index;
            e.outputType = OutputType.OUT;
            outputs.add(e);
        } else e.label = s;
    }
}
