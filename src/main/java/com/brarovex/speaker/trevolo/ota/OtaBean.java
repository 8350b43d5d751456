/*
 * Gson target for the update server's reply; there are only getters because Gson fills the private
 * fields by reflection. A missing key leaves its field null, or 0 for vc, so data and apps must be
 * checked before use.
 */
package com.brarovex.speaker.trevolo.ota;

import java.util.List;

/**
 * Gson bean of the app-update reply: {"data":{"apps":[{"aurl":..,"statue":..,"vc":..}]}}. The
 * field names are the JSON keys.
 */
public class OtaBean {
    /**
     * Null when the reply has no data object.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<AppsBean> apps;

        public List<AppsBean> getApps() {
            return apps;
        }

        public static class AppsBean {
            /**
             * Download URL of the APK.
             */
            private String aurl;
            /**
             * "default" for an optional update; anything else, or none, is forced.
             */
            private String statue;
            /**
             * versionCode of the new APK.
             */
            private int vc;

            public String getAurl() {
                return aurl;
            }

            public String getStatue() {
                return statue;
            }

            public int getVc() {
                return vc;
            }
        }
    }
}
