/*
 * Maps one row of the bk_charge_image table through ORMLite annotations. Each row ties an image id
 * to the names of a full-size image and its thumbnail, with a status code, a type code and a last
 * update time. The column-name constants feed the annotations and can also be used to build
 * queries against the same columns. The class holds no logic beyond getters and setters.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

/**
 * 记账图片表
 */

@DatabaseTable(tableName = "bk_charge_image")
public class ChargeImage {
    /**
     * Each constant is used as a columnName in the annotations below, so renaming one renames the
     * database column and breaks any existing table built with the old name.
     */
    public static final String C_IMAGE_ID = "cimageid";
    public static final String C_STATUS = "istatus";
    public static final String C_UPDATE_TIME = "updateTime";
    public static final String C_IMAGE_NAME = "imagename";
    public static final String C_THUMB_IMAGE_NAME = "thumbimagename";
    public static final String C_IMAGE_TYPE = "imagetype";

    /**
     * Values stored in istatus; 0 is both the Java initializer and the column default, so rows
     * start as normal whether built in code or inserted without this column.
     */
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_UPLOADING = 1;
    public static final int STATUS_NOT_FOUND = 2;

    @DatabaseField(columnName = C_IMAGE_ID, id = true)
    private String imageId;    //图片id

    /**
     * uniqueIndex means a second row with the same thumbnail name makes the insert fail; null is
     * rejected too.
     */
    @DatabaseField(canBeNull = false, columnName = C_THUMB_IMAGE_NAME, uniqueIndex = true)
    private String thumbImageName;    //缩略图名称

    /**
     * Same rule as the thumbnail name: non-null and unique across the table.
     */
    @DatabaseField(canBeNull = false, columnName = C_IMAGE_NAME, uniqueIndex = true)
    private String imageName;    //大图名称

    @DatabaseField(columnName = C_STATUS, defaultValue = "0")
    private int status = STATUS_NORMAL;    //图片状态

    /**
     * Saved as text in a fixed-width pattern with milliseconds, so string order of this column
     * follows time order.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;    //更新时间

    /**
     * Defaults to 0 in both Java and the column definition, matching the status field.
     */
    @DatabaseField(columnName = C_IMAGE_TYPE, defaultValue = "0")
    private int imageType = 0;  //图片类型

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getThumbImageName() {
        return thumbImageName;
    }

    public void setThumbImageName(String thumbImageName) {
        this.thumbImageName = thumbImageName;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public int getImageType() {
        return imageType;
    }

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    /**
     * Source retention only: the annotation has no members and is dropped at compile time, so it
     * never affects runtime behaviour.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ChargeImageStatus{}
}
