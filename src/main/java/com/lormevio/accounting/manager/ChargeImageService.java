package com.lormevio.accounting.manager;

import android.content.Context;

import com.lormevio.accounting.db.ChargeImage;

import rx.Observable;

import java.util.List;

/**
 * Every method takes only a Context, with no User, and images are looked up and deleted by their
 * path string.
 */
public interface ChargeImageService {

    /**
     * 保存记账图片
     */
    Observable<Integer> saveChargeImage(Context context, ChargeImage chargeImage);

    /**
     * 获取所有要上传的记账图片
     */
    Observable<List<ChargeImage>> getAllImagesToUpload(Context context);

    /**
     * 记账图片上传成功，删除
     */
    Observable<Boolean> onChargeImageUploadOk(Context context, String path);

    /**
     * 删除指定路径的图片
     */
    Observable<Integer> deleteChargeImage(Context context, String path);

    /**
     * 获取要上传的记账图片
     */
    Observable<ChargeImage> getChargeImageToUpload(Context context, String path);

}
