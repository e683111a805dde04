/*
 * Lists one entry per bin file in data, each with its code, version and download URL. BinsInfo
 * keeps its values private behind getters and setters where the other models use public fields.
 */
package com.draronex.dcloud.models;

import java.util.List;

public class VCIVersionResult {

    public static class BinsInfo {
        private String code;
        private String ver;
        private String url;

        /** The bin's name as NAME_VCI, e.g. "ABC_VCI" for abc.bin. */
        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        /** Decimal version number. */
        public String getVer() {
            return ver;
        }

        public void setVer(String ver) {
            this.ver = ver;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Null until a reply sets it, so check it before iterating.
     */
    public List<BinsInfo> data;
}
