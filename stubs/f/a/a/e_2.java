package f.a.a;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Stand-in for the fingerprint library (obfuscated names as the app calls them; not served by any
 * registry). There is no fingerprint hardware here: both checks answer false and a verification
 * ends at once with a c_2 error.
 */
public class e_2 {

    private final Map<Object, CompositeSubscription> subscriptions = new HashMap<>();

    public e_2(Context context) {
    }

    /**
     * Whether fingerprints can be used to verify: false, no hardware.
     */
    public static boolean a(Context context) {
        return false;
    }

    /**
     * Whether the device has a fingerprint reader: false.
     */
    public static boolean b(Context context) {
        return false;
    }

    /**
     * Starts a verification: fails with c_2, since there is no reader.
     */
    public Observable<Boolean> a() {
        return Observable.error(new c_2("当前设备不支持指纹"));
    }

    /**
     * Keeps the subscription of a verification under the caller's tag.
     */
    public void a(Object tag, Subscription subscription) {
        CompositeSubscription set = subscriptions.get(tag);
        if (set == null) {
            set = new CompositeSubscription();
            subscriptions.put(tag, set);
        }
        set.add(subscription);
    }

    /**
     * Ends the verifications kept under the tag.
     */
    public void a(Object tag) {
        CompositeSubscription set = subscriptions.remove(tag);
        if (set != null) {
            set.unsubscribe();
        }
    }
}
