package com.t4f.aics.utils;

import com.t4f.channel.global.R;

/**
 * Process-wide settings the chat screens read; the game sets them before use.
 */
public class ConstantUtil {
    /** Address of the customer-service server (scheme, host and port, no trailing slash); the game sets it. */
    public static String serverUrl;
    /** True in the domestic region, whose file URLs are the *Cn ones. */
    public static boolean isDomestic;
    /** The game's custom settings; null when it sets none. */
    public static CustomDefineParams customDefineParams;
    /** The service avatar shown when the game gives no avatar URL. */
    public static int gameCSAvatar = R.drawable.t4f_aics_default_cs_avatar;

    /**
     * Immutable holder of the game's custom settings, here only the service avatar URL.
     */
    public static class CustomDefineParams {
        private final String customerServiceAvatarUrl;

        public CustomDefineParams(String customerServiceAvatarUrl) {
            this.customerServiceAvatarUrl = customerServiceAvatarUrl;
        }

        public String getCustomerServiceAvatarUrl() {
            return customerServiceAvatarUrl;
        }
    }
}
