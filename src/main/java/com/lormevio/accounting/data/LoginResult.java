/*
 * Login response model: a status code and description, which meet the BaseResponse contract, plus
 * a LoginPayload. The payload holds the app id, access token, book types, members, user and user
 * bills. Its fields are package-private and have getters but no setters, so they are filled from
 * JSON through the Gson SerializedName keys. The toString methods print every field, including the
 * access token.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.util.BaseResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@JsonObject
public class LoginResult implements BaseResponse{
    /**
     * Code and description come straight from the response and are exposed through the
     * BaseResponse getters.
     */
    int code;
    String desc;
    LoginPayload results;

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

    public LoginPayload getResults() {
        return results;
    }

    public void setResults(LoginPayload results) {
        this.results = results;
    }

    @Override
    public String toString() {
        return "LoginResultObject{" +
                "code=" + code +
                ", desc='" + desc + '\'' +
                ", results=" + results +
                '}';
    }

    @JsonObject
    public static class LoginPayload {
        @SerializedName("appId")
        String appId;

        @SerializedName("accessToken")
        String accessToken;

        /**
         * The JSON keys are singular, booksType and userBill, but they fill the list fields
         * booksTypes and userBills; renaming a key here breaks the mapping.
         */
        @SerializedName("booksType")
        List<BooksType> booksTypes;

        @SerializedName("members")
        List<Member> members;

        @SerializedName("user")
        User user;

        @SerializedName("userBill")
        List<UserBill> userBills;

        public String getAppId() {
            return appId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public List<UserBill> getUserBills() {
            return userBills;
        }

        public List<BooksType> getBooksTypes() {
            return booksTypes;
        }

        public List<Member> getMembers() {
            return members;
        }

        public User getUser() {
            return user;
        }

        @Override
        public String toString() {
            // Includes the token and each nested list's own toString output.
            return "Result{" +
                    "appId='" + appId + '\'' +
                    ", accessToken='" + accessToken + '\'' +
                    ", booksTypes=" + booksTypes +
                    ", members=" + members +
                    ", user=" + user +
                    ", userBills=" + userBills +
                    '}';
        }
    }
}
