package unnamed;

import com.evlavan.SmartCalculator.util.Logger;

/**
 * Logs the creation of the status-bar calculator channel.
 */
public final class CalcChannelPrep {

    private CalcChannelPrep() {
    }

    public static void prepareChannel() {
        Logger.d("CalcChannelPrep", "CALC", "prepareChannel() " + CalcChannelSetup.CHANNEL_ID);
    }
}
