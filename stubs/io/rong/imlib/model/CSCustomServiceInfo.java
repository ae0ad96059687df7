package io.rong.imlib.model;

/**
 * Stands for RongCloud IM 2.x's customer-service visitor info (in-process replacement): the
 * nickname the visitor shows to the service.
 */
public class CSCustomServiceInfo {

    private String nickName;

    public static class Builder {
        private final CSCustomServiceInfo info = new CSCustomServiceInfo();

        public Builder nickName(String nickName) {
            info.nickName = nickName;
            return this;
        }

        public CSCustomServiceInfo build() {
            return info;
        }
    }
}
