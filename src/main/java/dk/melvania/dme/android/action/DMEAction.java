package dk.melvania.dme.android.action;

public final class DMEAction {
    /**
     * Package-style prefix that keeps the intent action strings below distinct from other apps'
     * actions.
     */
    public static final String HEADER = "dk.melvania.dme.android.";

    /**
     * Actions for DMEDashboard.
     */
    public static final class Dashboard {
        public static final String GO_TO_DASHBOARD = HEADER + "dashboard.GO_TO_DASHBOARD";
    }

    /**
     * Actions working on the Device Calendar.
     */
    public static final class Calendar {
        public static final String CREATE_MEETING = HEADER + "calendar.CREATE_MEETING";
        public static final String REMIND_CALENDAR_EVENT = HEADER + "calendar.REMIND_CALENDAR_EVENT";
    }

    /**
     * Actions working on the Device Addressbook.
     */
    public static final class Addressbook {
        public static final String CHANGE_CONTACT_VIEW_MODE = HEADER + "addressbook.CHANGE_CONTACT_VIEW_MODE";
    }

    /**
     * Actions for Device Administration.
     */
    public static final class DeviceAdministration {
        public static final String DISPLAY_DEVICE_ADMIN_DIALOG = HEADER + "device.administration.DISPLAY_DEVICE_ADMIN_DIALOG";
    }

    /**
     * Actions working on the DME TODO list.
     */
    public static final class TODO {
        public static final String REMIND_TODO_EVENT = HEADER + "todo.REMIND_TODO_EVENT";
    }

    /**
     * Actions for Notifications.
     */
    public static final class Notification {
        /**
         * Plain key without the HEADER prefix, unlike the action strings above.
         */
        public static final String ACTION = "action_notification";
    }

    public static final class DeviceTimer {
        /**
         * Also unprefixed; it reads as a key name rather than a full action string.
         */
        public static final String RETRY_AFTER_ACTION = "retry_after";
    }

}
