/*
 * Accumulates delay samples, counting every sample but summing only positive delays, so that the
 * probability and the mean are both taken over all samples.
 */
package garrotor.simulation.calibration;

import cymenia.units.Duration;

public class StatisticAttribute {
    StatisticAttribute(Duration delay) {
        addDelay(delay);
    }

    public void addDelay(Duration delay) {
        // Zero or negative delays count as samples but add nothing; e.g. delays of 0, 60 and 120
        // seconds give probability 2/3 and mean 60 seconds.
        if (delay.getTotalSecond() > 0) {
            totalDelay = Duration.add(totalDelay, delay);
            delayCount ++;
        }
        count ++;
    }
    /**
     * 
     * @return mean of delays
     */
    public Duration getMean() {
        return Duration.fromTotalSecond(totalDelay.getTotalSecond() / count);
    }
    /**
     * 
     * @return probability of delay
     */
    public double getProbability() {
        return (double) delayCount / (double) count;
    }
    /**
     * 
     * @return count
     */
    public int getCount() {
        return count;
    }
    
    private Duration totalDelay = Duration.fromTotalSecond(0);
    private int delayCount = 0;
    private int count = 0;
}
