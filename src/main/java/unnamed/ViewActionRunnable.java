/*
 * Runnable that defers one action on a target of any type. The target is stored as Object; run
 * casts it to the type that the kind code selects and then calls one static helper or instance
 * method with it. Each of kinds 0 to 28 maps to a single target type, from UI widgets and
 * fragments to application startup and lifecycle classes, and any other kind treats the target as
 * a GuardedOperation. A mismatch between kind and target type surfaces only when run is called, as
 * a ClassCastException.
 */
package unnamed;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.motion.MaterialBackOrchestrator;
import com.google.android.material.search.SearchBar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.inmobi.ads.InMobiAudio;
import com.inmobi.media.M8;
import com.inmobi.media.Q5;
import com.inmobi.media.Sn;
import com.inmobi.media.W1;
import com.evlavan.SmartCalculator.MyApplication;
import com.evlavan.SmartCalculator.activity.SearchActivity;
import com.evlavan.SmartCalculator.fragment.LoanCalculatorFragment;
import com.evlavan.SmartCalculator.fragment.LunarCalendarFragment;
import com.evlavan.SmartCalculator.fragment.PercentCalculatorFragment;
import com.evlavan.SmartCalculator.fragment.PriceCalculatorFragment;
import com.evlavan.SmartCalculator.fragment.QuantityCalculatorFragment;
import com.evlavan.SmartCalculator.fragment.SavingsCalculatorFragment;
import com.evlavan.SmartCalculator.fragment.SettingsFragment;
import com.evlavan.SmartCalculator.fragment.SizeTableFragment;
import com.evlavan.SmartCalculator.fragment.UnitConverterFragment;
import com.mbridge.msdk.config.component.style.StyleCpt;
import com.mbridge.msdk.config.dynamic.baseview.cusview.MoreOfferContainerView;
import com.unity3d.services.ads.operation.show.ShowOperationState;
import com.unity3d.services.banners.view.ScarBannerContainer;
import com.vungle.ads.internal.VungleInitializer;
import com.vungle.ads.internal.omsdk.OMInjector;
import com.vungle.ads.internal.session.UnclosedAdDetector;

public final class ViewActionRunnable implements Runnable {
    /**
     * kind is final, so each instance performs the same action however often run is called.
     */
    public final int kind;
    public final Object target;

    /**
     * Nothing here checks that kind fits the target's type; only the cast in run tests that
     * pairing.
     */
    public ViewActionRunnable(Object obj, int i) {

        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        // The switch has 29 numbered cases, 0 to 28, plus the default.
        switch (this.kind) {
            case 0:
                InMobiAudio.a((InMobiAudio) this.target);
                return;
            // Kinds 1, 2, 10, 11, 13, 14, 18, 20 and 26 target calculator and settings fragments
            // and call their banner setup methods.
            case 1:
                LoanCalculatorFragment.runSetupAdMob((LoanCalculatorFragment) this.target);
                return;
            case 2:
                LunarCalendarFragment.showBannerAd((LunarCalendarFragment) this.target);
                return;
            case 3:
                // The target is cast to Q5 while the method is called on M8, so this kind needs a
                // Q5 instance.
                M8.a((Q5) this.target);
                return;
            case 4:
                MaterialButton.a((MaterialButton) this.target);
                return;
            case 5:
                MaterialTimePicker.a((MaterialTimePicker) this.target);
                return;
            case 6:
                MoreOfferContainerView.b((MoreOfferContainerView) this.target);
                return;
            case 7:
                // Kind 7 runs the application's startup task, with the application object as the
                // target.
                MyApplication.runStartupTask((MyApplication) this.target);
                return;
            // Among kinds 0 to 28, only this case calls an instance method instead of a static
            // helper; it makes the orchestrator start listening for back callbacks with priority
            // overlay.
            case 8:
                ((MaterialBackOrchestrator) this.target).startListeningForBackCallbacksWithPriorityOverlay();
                return;
            case 9:
                OMInjector.a((OMInjector) this.target);
                return;
            case 10:
                PercentCalculatorFragment.showBannerAd((PercentCalculatorFragment) this.target);
                return;
            case 11:
                PriceCalculatorFragment.showBannerAd((PriceCalculatorFragment) this.target);
                return;
            case 12:
                ProcessLifecycleOwner.a((ProcessLifecycleOwner) this.target);
                return;
            case 13:
                QuantityCalculatorFragment.showBannerAd((QuantityCalculatorFragment) this.target);
                return;
            case 14:
                SavingsCalculatorFragment.showBannerAd((SavingsCalculatorFragment) this.target);
                return;
            case 15:
                ScarBannerContainer.a((ScarBannerContainer) this.target);
                return;
            case 16:
                SearchActivity.showKeyboardNow((SearchActivity) this.target);
                return;
            case 17:
                SearchBar.a((SearchBar) this.target);
                return;
            case 18:
                SettingsFragment.showBannerAd((SettingsFragment) this.target);
                return;
            case 19:
                ShowOperationState.a((ShowOperationState) this.target);
                return;
            case 20:
                SizeTableFragment.showAdMobBanner((SizeTableFragment) this.target);
                return;
            case 21:
                Sn.c((Sn) this.target);
                return;
            case 22:
                SphericalGLSurfaceView.a((SphericalGLSurfaceView) this.target);
                return;
            case 23:
                StyleCpt.g((StyleCpt) this.target);
                return;
            case 24:
                TextInputLayout.a((TextInputLayout) this.target);
                return;
            case 25:
                UnclosedAdDetector.c((UnclosedAdDetector) this.target);
                return;
            case 26:
                UnitConverterFragment.showAdMobBanner((UnitConverterFragment) this.target);
                return;
            case 27:
                VungleInitializer.b((VungleInitializer) this.target);
                return;
            case 28:
                W1.a((W1) this.target);
                return;
            // Every unmatched kind, from 29 upward or negative, casts the target to
            // GuardedOperation. It then reads the operation's guard field as an ExecutionGuard
            // that must also be a GuardedStore, and runs a new GuardedTask of kind 5 for that
            // operation through runGuarded.
            default:
                GuardedOperation operation = (GuardedOperation) this.target;
                ((GuardedStore) ((ExecutionGuard) operation.guard)).runGuarded(new GuardedTask(operation, 5));
                return;
        }
    }
}
