package garrotor.simulation.calibration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.dto.Station;
import cymenia.rollingstock.dto.TrainClass;
import cymenia.simulation.disturbances.DistributionDefinition;
import cymenia.simulation.disturbances.DisturbanceDefinition;
import cymenia.simulation.logs.DelayLogger;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.timetable.dto.Trip;
import cymenia.units.Duration;

/**
 * Class to calculate costs of a simulation run compared to target statistic attributes
 * @see DelayLogger
 */
public class CalibrationEvaluator {
    /**
     * Instantiate the CalibrationEvaluator with target statistic attributes. 
     * @param target array  of target statistic attribute logged within target periods
     * @param trainList list of abstractTrainSimulator used for target simulation run  
     */
    public CalibrationEvaluator(DelayLogger[] target, List<AbstractTrainSimulator> trainList) {
        // Groups the trips of the reference run by train class; every later attribute map is built
        // only for these trips, so classes absent here are never scored.
        for (AbstractTrainSimulator train : trainList) {
            List<Trip> tripList = trainClassMap.get(train.getTrainDefinition().getTrainClass());
            if (tripList == null) {
                tripList = new ArrayList<>();
                trainClassMap.put(train.getTrainDefinition().getTrainClass(), tripList);
            }
            tripList.add(train.getTripSection().getTrip());
        }
        
        // delay type 1: arrival, 2: departure
        arriveTargetAttributes = buildAttributeMap(target, 1);
        departureTargetAttributes= buildAttributeMap(target, 2);
    }
    /**
     * Add delay loggers for a simulation run and calculate costs assosiated with it,
     * Record disturbance definition
     * @param time date of the simulation run
     * @param delayLoggers delay loggers of simulation run
     * @param disturbanceDefs disturbance definition applied for calibration
     * @return cost of simulation 
     */
    public double log(Date time, DelayLogger[] delayLoggers, List<DisturbanceDefinition> disturbanceDefs) {
        // Runs are keyed by wall-clock date, so two runs logged within the same millisecond
        // overwrite each other.
        delayLoggerMap.put(time, delayLoggers);
        disturbanceDefinitionMap.put(time, disturbanceDefs);
        double cost = calculateCostsForOperationalSimulation(delayLoggers);
        costMap.put(time, cost);
        
        StringBuffer sb = new StringBuffer();
        sb.append(time);
        sb.append(": Cost: ");
        sb.append(cost);
        sb.append(" Disturbances: ");
        for (DisturbanceDefinition def : disturbanceDefs) {
            sb.append(def.toString());
            sb.append(";");
        }
        System.out.println(sb.toString());
        return cost;
    }
    /**
     * calculate and get cost of a simulation run by corresponding delay loggers
     * @param delayLoggers delay loggers of simulation run
     * @return cost of simulation
     */
    public double calculateCostsForOperationalSimulation(DelayLogger[] delayLoggers) {
        Map<TrainClass, Map<Station, StatisticAttribute>> arriveDelayAttributes = buildAttributeMap(delayLoggers, 1);
        Map<TrainClass, Map<Station, StatisticAttribute>> departureDelayAttributes = buildAttributeMap(delayLoggers, 2);
        double cost = 0;
        cost += calculateCost(arriveDelayAttributes, arriveTargetAttributes);
        cost += calculateCost(departureDelayAttributes, departureTargetAttributes);
        return cost;
    }
    /**
     * Get cost of a simulation at certain date
     * @param time date to get the cost
     * @return cost of simulation
     */
    public double getCost(Date time) {
        // Throws NullPointerException on unboxing if no run was logged for this exact date.
        return costMap.get(time);
    }

    /**
     * Delay type 1 selects arrival delays and 2 departure delays.
     */
    private Map<TrainClass, Map<Station, StatisticAttribute>> buildAttributeMap(DelayLogger[] delayLoggers, int delayType) {
        Map<TrainClass, Map<Station, StatisticAttribute>> map = new HashMap<>();
        // Null entries in the logger array are skipped, so a partially filled array still
        // contributes the runs it has.
        for (DelayLogger logger : delayLoggers) {
            if (logger != null) {
                for (Map.Entry<TrainClass, List<Trip>> entry : trainClassMap.entrySet()) {
                    Map<Station, StatisticAttribute> mapForTrainClass = map.get(entry.getKey());
                    if (mapForTrainClass == null) {
                        mapForTrainClass = new HashMap<>();
                        map.put(entry.getKey(), mapForTrainClass);
                    }
                    
                    for (Trip trip : entry.getValue()) {
                        Duration[] durations = logger.getDelays(trip.getNumber(), delayType);
                        if (durations != null) {
                            for (int elementIndex = 0; elementIndex < durations.length; elementIndex++) {
                                // Assumes the logger reports one delay per trip element of the
                                // first trip section, in element order; a longer delay array than
                                // the element list throws IndexOutOfBoundsException.
                                Station station = trip.getTripSections().get(0)
                                    .getTripElements().get(elementIndex).getOperationalPoint().getElement().getStation();
                                
                                // Delays of all trips of one train class at the same station are
                                // pooled into one attribute, across all loggers of the run.
                                StatisticAttribute attribute = mapForTrainClass.get(station);
                                if (attribute == null) {
                                    attribute = new StatisticAttribute(durations[elementIndex]);
                                    mapForTrainClass.put(station, attribute);
                                } else {
                                    attribute.addDelay(durations[elementIndex]);
                                }
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    private double calculateCost(Map<TrainClass, Map<Station, StatisticAttribute>> map,
            Map<TrainClass, Map<Station, StatisticAttribute>> targetMap) {
        double cost = 0;
        double count = 0;
        for (TrainClass trainClass : map.keySet()) {
            for (Station station : map.get(trainClass).keySet()) {
                StatisticAttribute attribute = map.get(trainClass).get(station);
                // A class and station that the target did not record is not scored.
                StatisticAttribute refAttribute =  targetMap.getOrDefault(trainClass, Collections.emptyMap()).get(station);
                if (refAttribute == null) {
                    continue;
                }
                cost += Math.pow(attribute.getProbability() - refAttribute.getProbability(), 2.0);
                // Mean delay is scaled by the maximum disturbance so that it weighs on the same
                // order as the probability term, which lies between 0 and 1.
                cost += Math.pow(attribute.getMean().getTotalSecond() / DistributionDefinition.maxDisturbanceInSecond 
                        - refAttribute.getMean().getTotalSecond() / DistributionDefinition.maxDisturbanceInSecond, 2.0);
                count ++;
            }
        }
        // Cost is half the mean squared error over all class-station pairs; with no pairs, count
        // is zero and the result is NaN.
        return 0.5 * cost / count;
    }

    private Map<Date, DelayLogger[]> delayLoggerMap = new LinkedHashMap<>();
    private Map<Date, List<DisturbanceDefinition>> disturbanceDefinitionMap = new LinkedHashMap<>();
    private Map<Date, Double> costMap = new LinkedHashMap<>();
    private Map<TrainClass, List<Trip>> trainClassMap = new HashMap<>();
    private Map<TrainClass, Map<Station, StatisticAttribute>> arriveTargetAttributes = new HashMap<>();
    private Map<TrainClass, Map<Station, StatisticAttribute>> departureTargetAttributes = new HashMap<>();
}
