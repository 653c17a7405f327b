/*
 * Holds a parsed configuration reply. It has an int code and a desc string at the top, and under
 * the JSON key "results" a ConfigResults block that groups an AppUpgradeInfo, an InvitationInfo
 * and three plain strings. The nested classes only hold values and have no logic. Every value
 * comes from deserialization or the setters, and nothing here checks it or supplies a default, so
 * absent keys leave null strings, null nested objects and zero ints.
 */
package com.lormevio.accounting.data;

import com.google.gson.annotations.SerializedName;

@JsonObject
public class ConfigResponse {

    private int code;
    private String desc;

    /**
     * The JSON key is plural while the field is singular; if the annotated name changes, replies
     * that use "results" leave result null.
     */
    @SerializedName("results")
    private ConfigResults result;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public ConfigResults getResult() {
        return result;
    }

    public void setResult(ConfigResults result) {
        this.result = result;
    }

    /**
     * This class has getters only, so its fields are filled only by deserialization through the
     * Gson keys below; the key homeheaderbg lands in the camel-case field homeHeaderBg.
     */
    public static class ConfigResults {
        @SerializedName("app")
        private AppUpgradeInfo app;

        @SerializedName("mqgid")
        private String mqgid;

        @SerializedName("telephone")
        private String telephone;
        @SerializedName("homeheaderbg")
        private String homeHeaderBg;

        @SerializedName("invitation")
        private InvitationInfo invitation;

        public AppUpgradeInfo getApp() {
            return app;
        }

        public String getMqgid() {
            return mqgid;
        }

        public String getTelephone() {
            return telephone;
        }

        public String getHomeHeaderBg() {
            return homeHeaderBg;
        }

        public InvitationInfo getInvitation() {
            return invitation;
        }

    }

    @JsonObject
    public static class AppUpgradeInfo {

        private int type;
        private String content;
        private String url;
        private String appversion;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getAppversion() {
            return appversion;
        }

        public void setAppversion(String appversion) {
            this.appversion = appversion;
        }
    }

    @JsonObject
    public static class InvitationInfo {
        private int state;
        private String url;

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

}
