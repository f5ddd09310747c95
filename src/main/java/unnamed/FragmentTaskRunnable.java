package unnamed;

import com.evlavan.SmartCalculator.fragment.DateCalculatorFragment;
import com.evlavan.SmartCalculator.fragment.DdayCalculatorFragment;

/**
 * A fragment's posted task, chosen by its code: 15 and 16 show the banner of the date and D-day
 * screens.
 */
public final class FragmentTaskRunnable implements Runnable {
    private final Object fragment;
    private final int code;

    public FragmentTaskRunnable(Object fragment, int code) {
        this.fragment = fragment;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 15:
                DateCalculatorFragment.showBannerAd((DateCalculatorFragment) fragment);
                break;
            case 16:
                DdayCalculatorFragment.showBannerAd((DdayCalculatorFragment) fragment);
                break;
            default:
                break;
        }
    }
}
