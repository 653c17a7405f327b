/*
 * Models a reply nested three levels deep. It holds BaseResponse's code and desc, then results,
 * then one UserTree with a user id, an int isignin, a date-like string and two strings named for
 * images. These classes only hold values; nothing parses isignindate or checks the image strings,
 * so callers receive them exactly as delivered.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.util.BaseResponse;

/**
 * Description :获取用户成长树基本数据
 * 成长树图片等
 *
 */
@JsonObject
public class UserTreeResponse implements BaseResponse {

    private int code;
    private String desc;
    /**
     * Null when the reply has no results object, and the userTree inside it can also be null, so
     * callers reach the tree only after two null checks.
     */
    private UserTreeResults results;

    @Override
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public UserTreeResults getResults() {
        return results;
    }

    public void setResults(UserTreeResults results) {
        this.results = results;
    }

    @JsonObject
    public static class UserTreeResults {
        private UserTree userTree;

        public UserTree getUserTree() {
            return userTree;
        }

        public void setUserTree(UserTree userTree) {
            this.userTree = userTree;
        }

        @JsonObject
        public static class UserTree {
            private String cuserid;
            /**
             * Kept as a raw int; no constants or range are defined here, so its values are set by
             * the producer and read by callers.
             */
            private int isignin;
            /**
             * Kept as text, so comparing or ordering by it compares characters, not time.
             */
            private String isignindate;
            private String userTreeImg;
            private String wateringImg;

            public String getCuserid() {
                return cuserid;
            }

            public void setCuserid(String cuserid) {
                this.cuserid = cuserid;
            }

            public int getIsignin() {
                return isignin;
            }

            public void setIsignin(int isignin) {
                this.isignin = isignin;
            }

            public String getIsignindate() {
                return isignindate;
            }

            public void setIsignindate(String isignindate) {
                this.isignindate = isignindate;
            }

            public String getUserTreeImg() {
                return userTreeImg;
            }

            public void setUserTreeImg(String userTreeImg) {
                this.userTreeImg = userTreeImg;
            }

            public String getWateringImg() {
                return wateringImg;
            }

            public void setWateringImg(String wateringImg) {
                this.wateringImg = wateringImg;
            }

            /**
             * Quotes the four string fields and prints isignin bare.
             */
            @Override
            public String toString() {
                return "UserTree{" +
                        "cuserid='" + cuserid + '\'' +
                        ", isignin=" + isignin +
                        ", isignindate='" + isignindate + '\'' +
                        ", userTreeImg='" + userTreeImg + '\'' +
                        ", wateringImg='" + wateringImg + '\'' +
                        '}';
            }
        }
    }
}
