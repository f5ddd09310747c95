/*
 * Click listener that forwards each click, with the clicked view, to one static handler on
 * HealthAnalyzeFragment chosen by kind. Kinds 0 to 2 clear, decrease and increase height. Kinds 3
 * and 4 clear and decrease weight, 5 toggles the height unit and 6 increases weight. Kinds 7 to 9
 * clear, decrease and increase waist, 10 and 11 toggle the weight and waist units, and 12
 * calculates.
 */
package unnamed;

import android.view.View;

import com.evlavan.SmartCalculator.fragment.HealthAnalyzeFragment;

public final class HealthAnalyzeClickListener implements View.OnClickListener {
    public final int kind;
    public final HealthAnalyzeFragment fragment;

    public HealthAnalyzeClickListener(HealthAnalyzeFragment healthAnalyzeFragment, int i) {
        this.kind = i;
        this.fragment = healthAnalyzeFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                HealthAnalyzeFragment.clearHeightInput(this.fragment, view);
                return;
            case 1:
                HealthAnalyzeFragment.decreaseHeight(this.fragment, view);
                return;
            case 2:
                HealthAnalyzeFragment.increaseHeight(this.fragment, view);
                return;
            case 3:
                HealthAnalyzeFragment.clearWeightInput(this.fragment, view);
                return;
            case 4:
                HealthAnalyzeFragment.decreaseWeight(this.fragment, view);
                return;
            // The unit toggles are not grouped with their inputs: the height toggle is kind 5,
            // between weight decrease at 4 and weight increase at 6.
            case 5:
                HealthAnalyzeFragment.toggleHeightUnit(this.fragment, view);
                return;
            case 6:
                HealthAnalyzeFragment.increaseWeight(this.fragment, view);
                return;
            case 7:
                HealthAnalyzeFragment.clearWaistInput(this.fragment, view);
                return;
            case 8:
                HealthAnalyzeFragment.decreaseWaist(this.fragment, view);
                return;
            case 9:
                HealthAnalyzeFragment.increaseWaist(this.fragment, view);
                return;
            case 10:
                HealthAnalyzeFragment.toggleWeightUnit(this.fragment, view);
                return;
            case 11:
                HealthAnalyzeFragment.toggleWaistUnit(this.fragment, view);
                return;
            case 12:
                HealthAnalyzeFragment.onCalculateClick(this.fragment, view);
                return;
            // Any kind not matched above, such as 13 or -1, runs the reset handler.
            default:
                HealthAnalyzeFragment.onResetClick(this.fragment, view);
                return;
        }
    }
}
