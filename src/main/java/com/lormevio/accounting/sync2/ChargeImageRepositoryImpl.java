/*
 * Tracks charge images waiting to be uploaded, using an istatus flag in which 0 means saved and 1
 * means taken for upload, and keeps the charge row's image file names in step. Saving writes the
 * image row with status 0 and copies the bare file names onto the bk_user_charge row whose
 * ichargeid equals the image id. getChargeImageToUpload and getAllImagesToUpload set status 1.
 * onChargeImageUploadOk then deletes only rows still at 1, so an image saved again during an
 * upload stays for the next one. Each Observable does its work when subscribed, with no lock or
 * transaction around its steps.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;

import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.manager.ChargeImageService;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import rx.Observable;
import rx.Subscriber;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class ChargeImageRepositoryImpl implements ChargeImageService {

    Logger logger;

    public ChargeImageRepositoryImpl() {
        this.logger = new Logger();
    }

    /**
     * Emits the sum of rows changed by the image write and by the charge update. For example, it
     * emits 2 when both rows exist and 1 when no charge has this id. Both image names must be
     * non-null, since substring is applied to them unguarded.
     */
    @Override
    public Observable<Integer> saveChargeImage(final Context context, final ChargeImage chargeImage) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                chargeImage.setUpdateTime(new Date());
                // Resetting to 0 even if the row was already at 1 is what lets
                // onChargeImageUploadOk tell that an image changed during its upload.
                chargeImage.setStatus(0);
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    int result = helper.getChargeImageDao().createOrUpdate(chargeImage).getNumLinesChanged();
                    String imageUrl = chargeImage.getImageName();
                    String thumbUrl = chargeImage.getThumbImageName();
                    // Only the file name is kept, as the charge stores it: "a/b/c.jpg" becomes
                    // "c.jpg", and a name with no separator stays as it is.
                    imageUrl = imageUrl.substring(imageUrl.lastIndexOf(File.separator) + 1);
                    thumbUrl = thumbUrl.substring(thumbUrl.lastIndexOf(File.separator) + 1);
                    result += helper.getUserChargeDao().updateRaw(
                            "update bk_user_charge set cimgurl = ?, thumburl = ? where ichargeid = ? ",
                            imageUrl, thumbUrl, chargeImage.getImageId());
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.debug("insertOrUpdateChargeImage failed");
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Hard-deletes the image row and clears both names on the matching charge. It emits the sum of
     * both counts, which is 0 when neither row exists.
     */
    @Override
    public Observable<Integer> deleteChargeImage(final Context context, final String imageId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    int result = helper.getChargeImageDao().deleteById(imageId);
                    result += helper.getUserChargeDao().updateRaw(
                            "update bk_user_charge set cimgurl = null, thumburl = null where ichargeid = ? ",
                            imageId);
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.debug("deleteChargeImage failed");
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Marks the image as taken for upload and emits it as read back after the write. The row must
     * exist, because getStatus is called on the lookup result without a null check.
     */
    @Override
    public Observable<ChargeImage> getChargeImageToUpload(final Context context, final String imageId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<ChargeImage>() {
            @Override
            public void call(Subscriber<? super ChargeImage> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    Dao<ChargeImage, String> dao = helper.getChargeImageDao();
                    ChargeImage ci = dao.queryForId(imageId);
                    if (ci.getStatus() != 1) {
                        ci.setStatus(1);
                        dao.update(ci);
                    }
                    ci = helper.getChargeImageDao().queryForId(imageId);
                    subscriber.onNext(ci);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.debug("getChargeImageToUpload failed");
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits true when the uploaded image row was removed and false otherwise.
     */
    @Override
    public Observable<Boolean> onChargeImageUploadOk(final Context context, final String imageId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    Dao<ChargeImage, String> dao = helper.getChargeImageDao();
                    DeleteBuilder<ChargeImage, String> deleteBuilder = dao.deleteBuilder();
                    deleteBuilder.where().idEq(imageId).and().eq("istatus", 1);
                    // Only an image still marked 1 is deleted, in one statement; one saved again
                    // since then (status 0) is kept and false is reported.
                    if (deleteBuilder.delete() > 0) {
                        subscriber.onNext(true);
                    } else {
                        subscriber.onNext(false);
                    }
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.debug("onChargeImageUploadOk failed");
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Marks every image row as taken for upload, since the update has no where clause, and then
     * emits all rows. A row saved between the update and the query would come back with status 0.
     */
    @Override
    public Observable<List<ChargeImage>> getAllImagesToUpload(final Context context) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<ChargeImage>>() {
            @Override
            public void call(Subscriber<? super List<ChargeImage>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    Dao<ChargeImage, String> dao = helper.getChargeImageDao();
                    UpdateBuilder<ChargeImage, String> updateBuilder = dao.updateBuilder();
                    updateBuilder.updateColumnValue("istatus", 1);
                    updateBuilder.update();
                    List<ChargeImage> temp = dao.queryForAll();
                    subscriber.onNext(temp);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.debug("getAllImageNamesToUpload failed");
                    subscriber.onError(e);
                }
            }
        });
    }
}
