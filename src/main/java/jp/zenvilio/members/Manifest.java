package jp.zenvilio.members;

public final class Manifest {
    public static final class permission {
        /**
         * The permission name begins with the app package, jp.zenvilio.members.
         */
        public static final String C2D_MESSAGE = "jp.zenvilio.members.permission.C2D_MESSAGE";
    }
}
