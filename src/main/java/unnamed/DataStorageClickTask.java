/*
 * Runnable that routes one deferred action to a DataStorageFragment, chosen by the kind code set
 * at construction. Kinds 0 to 7 run the gravity update for bit, byte, KB, MB, GB, TB, PB and EB,
 * in that order. Kind 8 shows the ad banner. Kinds 9 to 16 run the conversion from each of those
 * same eight units, in the same order.
 */
package unnamed;

import com.evlavan.SmartCalculator.fragment.DataStorageFragment;

public final class DataStorageClickTask implements Runnable {
    public final int kind;
    public final DataStorageFragment fragment;

    /**
     * The task holds a direct reference to the fragment, so the fragment stays reachable for as
     * long as the task does.
     */
    public DataStorageClickTask(DataStorageFragment dataStorageFragment, int i) {
        this.kind = i;
        this.fragment = dataStorageFragment;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                DataStorageFragment.updateBitGravity(this.fragment);
                return;
            case 1:
                DataStorageFragment.updateByteGravity(this.fragment);
                return;
            case 2:
                DataStorageFragment.updateKbGravity(this.fragment);
                return;
            case 3:
                DataStorageFragment.updateMbGravity(this.fragment);
                return;
            case 4:
                DataStorageFragment.updateGbGravity(this.fragment);
                return;
            case 5:
                DataStorageFragment.updateTbGravity(this.fragment);
                return;
            case 6:
                DataStorageFragment.updatePbGravity(this.fragment);
                return;
            case 7:
                DataStorageFragment.updateEbGravity(this.fragment);
                return;
            // Kind 8 sits between the two groups, so each unit's conversion code is its gravity
            // code plus 9; for example, MB gravity is 3 and MB conversion is 12.
            case 8:
                DataStorageFragment.showAdBanner(this.fragment);
                return;
            case 9:
                DataStorageFragment.runConvertFromBit(this.fragment);
                return;
            case 10:
                DataStorageFragment.runConvertFromByte(this.fragment);
                return;
            case 11:
                DataStorageFragment.runConvertFromKB(this.fragment);
                return;
            case 12:
                DataStorageFragment.runConvertFromMB(this.fragment);
                return;
            case 13:
                DataStorageFragment.runConvertFromGB(this.fragment);
                return;
            case 14:
                DataStorageFragment.runConvertFromTB(this.fragment);
                return;
            case 15:
                DataStorageFragment.runConvertFromPB(this.fragment);
                return;
            // Every kind not matched above, such as 16, 17 or -1, runs the EB conversion.
            default:
                DataStorageFragment.runConvertFromEB(this.fragment);
                return;
        }
    }
}
