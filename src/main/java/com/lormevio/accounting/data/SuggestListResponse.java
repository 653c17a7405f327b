/*
 * Models a reply that lists suggestion items: BaseResponse's code and desc at the top, then a
 * results object whose data list holds SuggestionItem rows. Every item field stays a raw string,
 * including the date-like cadddate and creplydate, so any parsing or formatting happens in
 * callers. There is no logic beyond the accessors, and absent values stay null while code stays 0.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.util.BaseResponse;

import java.util.List;

@JsonObject
public class SuggestListResponse implements BaseResponse {
    /**
     * Stays 0 when the reply carries no code; what each value means is decided by callers through
     * BaseResponse.
     */
    private int code;
    private String desc;
    /**
     * Stays null if the reply has no results object, so callers must check it before calling
     * getData.
     */
    private SuggestionListResults results;

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public SuggestionListResults getResults() {
        return results;
    }

    public void setResults(SuggestionListResults results) {
        this.results = results;
    }

    @JsonObject
    public static class SuggestionListResults {
        /**
         * This list may be null or empty, and nothing here replaces it with an empty list. getData
         * returns the stored instance itself, so changes a caller makes to it show up here.
         */
        private List<SuggestionItem> data;

        public List<SuggestionItem> getData() {
            return data;
        }

        public void setData(List<SuggestionItem> data) {
            this.data = data;
        }
    }

    /**
     * One row of eleven independent string fields, each with a plain getter and setter. cadddate
     * and creplydate are not parsed, so sorting or comparing by them compares text, not time.
     */
    @JsonObject
    public static class SuggestionItem {
        private String auditperson;
        private String cadddate;
        private String ccontact;
        private String ccontent;
        private String cmodel;
        private String creply;
        private String creplydate;
        private String cuserid;
        private String cversion;
        private String ipid;
        private String isystem;

        public String getAuditperson() {
            return auditperson;
        }

        public void setAuditperson(String auditperson) {
            this.auditperson = auditperson;
        }

        public String getCadddate() {
            return cadddate;
        }

        public void setCadddate(String cadddate) {
            this.cadddate = cadddate;
        }

        public String getCcontact() {
            return ccontact;
        }

        public void setCcontact(String ccontact) {
            this.ccontact = ccontact;
        }

        public String getCcontent() {
            return ccontent;
        }

        public void setCcontent(String ccontent) {
            this.ccontent = ccontent;
        }

        public String getCmodel() {
            return cmodel;
        }

        public void setCmodel(String cmodel) {
            this.cmodel = cmodel;
        }

        public String getCreply() {
            return creply;
        }

        public void setCreply(String creply) {
            this.creply = creply;
        }

        public String getCreplydate() {
            return creplydate;
        }

        public void setCreplydate(String creplydate) {
            this.creplydate = creplydate;
        }

        public String getCuserid() {
            return cuserid;
        }

        public void setCuserid(String cuserid) {
            this.cuserid = cuserid;
        }

        public String getCversion() {
            return cversion;
        }

        public void setCversion(String cversion) {
            this.cversion = cversion;
        }

        public String getIpid() {
            return ipid;
        }

        public void setIpid(String ipid) {
            this.ipid = ipid;
        }

        public String getIsystem() {
            return isystem;
        }

        public void setIsystem(String isystem) {
            this.isystem = isystem;
        }
    }
}
