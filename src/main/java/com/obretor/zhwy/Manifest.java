package com.obretor.zhwy;

public final class Manifest {

    /**
     * Permission name, scoped by the package com.obretor.zhwy.
     */
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.obretor.zhwy.permission.JPUSH_MESSAGE";
    }
}
