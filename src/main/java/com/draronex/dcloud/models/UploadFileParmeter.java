/*
 * Models for file upload. ReqUploadFileParmeter carries the fields for requesting an upload.
 * PostUploadFileParmeter carries the result to report, and its toHttpGetParameter turns that
 * result into a query string.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

public class UploadFileParmeter {

    public static class ReqUploadFileParmeter {
        public String path;              //：图片或文件相对路径
        public boolean if_private;         //：是否私有。例：true
        public String openid;            //：用户id
    }

    public static class PostUploadFileParmeter {
        public String url;
        public boolean if_private;
        public String md5;              //不能为空
        public String src_file_name;    //源文件名，用于记录存储  可以为空
        public String source;           //发起结果上报的来源设备，目前可上报的取值为：PC,Android,Ios,DIY,APP
        public String openid;           //可以为空
        public String sno;              //可以为空

        /**
         * Builds the query in the order md5, openid, sno, url, src_file_name, source, if_private.
         * openid, sno and src_file_name are skipped when null or empty, while md5 and url are
         * always written and print null when unset. No value is URL-encoded. For example, md5
         * "ab", url "u" and if_private false give md5=ab&url=u&source=APP&if_private=false.
         */
        public String toHttpGetParameter(){
                StringBuilder builder = new StringBuilder();
                builder.append("md5").append("=").append(this.md5).append("&");
                if (!TextUtils.isEmpty(this.openid)) {
                    builder.append("openid").append("=").append(this.openid).append("&");
                }
                if (!TextUtils.isEmpty(this.sno)) {
                    builder.append("sno").append("=").append(this.sno).append("&");
                }
                builder.append("url").append("=").append(this.url).append("&");
                if (!TextUtils.isEmpty(this.src_file_name)) {
                    builder.append("src_file_name").append("=").append(this.src_file_name).append("&");
                }
                // source is always sent as APP, whatever the source field holds. if_private comes
                // last, so it gets no trailing ampersand.
                builder.append("source").append("=").append("APP").append("&")
                        .append("if_private").append("=").append(this.if_private);
                return builder.toString();
        }
    }
}
