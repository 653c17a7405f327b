/*
 * Holds a patch query reply: code and desc, then a results object with three strings, patch_id,
 * tinker_id and url. Both toString methods print every field, and the nested one labels its output
 * Result.
 */
package com.lormevio.accounting.data;

@JsonObject
public class TinkerPatchResultData {
    private int code;
    private String desc;

    /**
     * Null when the reply has no results object; toString then prints results=null.
     */
    private TinkerPatchResult results;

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

    public TinkerPatchResult getResults() {
        return results;
    }

    @Override
    public String toString() {
        return "TinkerPatchResultData{" +
                "code=" + code +
                ", desc='" + desc + '\'' +
                ", results=" + results +
                '}';
    }

    public void setResults(TinkerPatchResult results) {
        this.results = results;
    }

    @JsonObject
    public static class TinkerPatchResult {
        /**
         * These package-private fields keep their underscore names, so a mapper that keys by field
         * name reads patch_id and tinker_id, not the camel-case accessor names; renaming a field
         * changes its key.
         */
        String patch_id;
        String tinker_id;
        String url;

        @Override
        public String toString() {
            return "Result{" +
                    "patch_id='" + patch_id + '\'' +
                    ", tinker_id='" + tinker_id + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }

        public String getPatchId() {
            return patch_id;
        }

        public void setPatchId(String patch_id) {
            this.patch_id = patch_id;
        }

        public String getTinkerId() {
            return tinker_id;
        }

        public void setTinkerId(String tinker_id) {
            this.tinker_id = tinker_id;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

}
