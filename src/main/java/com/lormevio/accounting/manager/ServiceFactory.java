/*
 * Process-wide holder of the app's data services. One eagerly built factory lazily creates each
 * service on the first call to its getter and returns that same object afterwards. Each getter
 * uses double-checked locking on a volatile field with INSTANCE as the lock, so builds are
 * serialized. Most implementations receive the shared SyncService2 from getSyncService, and the
 * charge service also receives the user repository, so those getters call other getters while
 * holding the lock, which works because Java monitors are reentrant.
 */
package com.lormevio.accounting.manager;

import com.lormevio.accounting.sync2.AutoConfigRepositoryImpl;
import com.lormevio.accounting.sync2.BooksTypeRepository;
import com.lormevio.accounting.sync2.BudgetRepositoryImpl;
import com.lormevio.accounting.sync2.ChargeImageRepositoryImpl;
import com.lormevio.accounting.sync2.ChargeRecordRepository;
import com.lormevio.accounting.sync2.ChargeRepositoryImpl;
import com.lormevio.accounting.sync2.MemberRepo;
import com.lormevio.accounting.sync2.RemindRepo;
import com.lormevio.accounting.sync2.SyncServiceImpl;
import com.lormevio.accounting.sync2.UserBillServiceImpl;
import com.lormevio.accounting.sync2.UserExtraRepositoryImpl;
import com.lormevio.accounting.manager.sync2.UserRepositoryImpl;

public class ServiceFactory {

    /**
     * Created while the class loads, which the JVM makes thread-safe, so getInstance needs no
     * locking.
     */
    private static final ServiceFactory INSTANCE = new ServiceFactory();

    /**
     * volatile is required for the double-checked locking below: without it another thread could
     * see a non-null reference to an object whose construction it does not yet see as finished.
     */
    private volatile SyncService2 syncService;
    private volatile StatisticsService statisticsService;
    private volatile UserBillService userBillService;
    private volatile UserChargeService userChargeService;
    /**
     * Holds the UserRepository even though the field is called userStatService.
     */
    private volatile UserRepository userStatService;
    private volatile ChargeImageService chargeImageService;
    private volatile AutoConfigService autoConfigService;
    private volatile BudgetService budgetService;
    private volatile BooksTypeService booksTypeService;
    private volatile MemberService memberService;
    private volatile RemindService remindService;
    private volatile UserExtraService userExtraService;

    /**
     * The private constructor keeps INSTANCE the only factory.
     */
    private ServiceFactory() {
    }

    public static ServiceFactory getInstance() {
        return INSTANCE;
    }

    public SyncService2 getSyncService() {
        if (syncService == null) {
            // The second null check inside the lock is needed because another thread may have
            // built the service while this one waited; without it two instances could be created.
            synchronized (INSTANCE) {
                if (syncService == null)
                    syncService = new SyncServiceImpl();
            }
        }
        return syncService;
    }

    public StatisticsService getStatisticsService() {
        if (statisticsService == null) {

            synchronized (INSTANCE) {
                if (statisticsService == null)
                    statisticsService = new ChargeRecordRepository();
            }
        }
        return statisticsService;
    }

    public UserBillService getUserBillService() {
        if (userBillService == null) {
            synchronized (INSTANCE) {
                if (userBillService == null)
                    userBillService = new UserBillServiceImpl(getSyncService());
            }
        }
        return userBillService;
    }

    public UserChargeService getUserChargeService() {
        if (userChargeService == null) {
            synchronized (INSTANCE) {
                if (userChargeService == null)
                    userChargeService = new ChargeRepositoryImpl(getSyncService(), getUserStatService());
            }
        }
        return userChargeService;
    }

    public UserRepository getUserStatService() {
        if (userStatService == null) {
            synchronized (INSTANCE) {
                if (userStatService == null)
                    userStatService = new UserRepositoryImpl(getSyncService());
            }
        }
        return userStatService;
    }

    public ChargeImageService getChargeImageService() {
        if (chargeImageService == null) {
            synchronized (INSTANCE) {
                if (chargeImageService == null)
                    chargeImageService = new ChargeImageRepositoryImpl();
            }
        }
        return chargeImageService;
    }

    public AutoConfigService getAutoConfigService() {
        if (autoConfigService == null) {
            synchronized (INSTANCE) {
                if (autoConfigService == null)
                    autoConfigService = new AutoConfigRepositoryImpl(getSyncService());
            }
        }
        return autoConfigService;
    }

    public BudgetService getBudgetService() {
        if (budgetService == null) {
            synchronized (INSTANCE) {
                if (budgetService == null)
                    budgetService = new BudgetRepositoryImpl(getSyncService());
            }
        }
        return budgetService;
    }

    public BooksTypeService getBooksTypeService(){

        if(booksTypeService == null){

            synchronized(INSTANCE){
                if(booksTypeService == null)
                    booksTypeService = new BooksTypeRepository(getSyncService());
            }
        }
        return booksTypeService;
    }

    public MemberService getMemberService(){
        if(memberService == null){
            synchronized (INSTANCE){
                if(memberService == null)
                    memberService = new MemberRepo(getSyncService());
            }
        }
        return memberService;
    }

    public RemindService getRemindService(){
        if(remindService == null){
            synchronized (INSTANCE){
                if(remindService == null)
                    remindService = new RemindRepo(getSyncService());
            }
        }
        return remindService;
    }

    /**
     * Like the image and statistics services, this one is built without the sync service.
     */
    public UserExtraService getUserExtraService(){
        if(userExtraService == null){
            synchronized (INSTANCE){
                if(userExtraService == null)
                    userExtraService = new UserExtraRepositoryImpl();
            }
        }
        return userExtraService;
    }

}
