/*
 * Tunes the probability and distribution parameters of disturbance definitions so that simulated
 * delays approach target delay statistics. calibrate first runs an undisturbed timetable
 * simulation to get a baseline delay logger and build the evaluator, then flattens the definitions
 * into one list of scaled values. Each round estimates every value's partial derivative by a
 * forward difference over a whole simulation batch, adjusts the values with per-value learning
 * rates in RPROP style, rebuilds the definitions and scores a new batch. The flattened values,
 * learning rates and derivatives share one index, so generateParameters,
 * generateDisturbanceDefinitions and getDefinitionIndex must walk the definitions in the same way.
 */
package garrotor.simulation.calibration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.rollingstock.service.IRollingStockServiceUtility;
import cymenia.simulation.MultipleSimulationManager;
import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.disturbances.DistributionDefinition;
import cymenia.simulation.disturbances.DisturbanceDefinition;
import cymenia.simulation.logs.DelayLogger;
import cymenia.timetable.service.ITimetableServiceUtility;
import cymenia.units.Time;

/**
 * Generate disturbance definition to calibrate simulation based on target delay attributes 
 * @see DelayLogger
 */
public class Calibrator {
    /**
     * Get new instance of Calibrator
     * @param ifServiceUtility       a singleton instance of {@link InfrastructureServiceUtility}. 
     *                               Service layer of the infrastructure edit model.
     * @param rsServiceUtility       a singleton instance of {@link RollingStockServiceUtility}. 
     *                               Service layer of the rolling stock edit model.
     * @param ttServiceUtility       a singleton instance of {@link TimetableServiceUtility}. 
     *                               Service layer of the timetable edit model.
     * @param disturbanceDefinitions List of defined disturbances with distributions
     * @param target                 target delay attributes for calibration
     * @return Calibrator            new instance of Calibrator
     */
    public static Calibrator getInstance(IInfrastructureServiceUtility ifServiceUtility,
            IRollingStockServiceUtility rsServiceUtility,
            ITimetableServiceUtility ttServiceUtility, List<DisturbanceDefinition> disturbanceDefinitions, DelayLogger[] target) {
        return new Calibrator(ifServiceUtility, rsServiceUtility, ttServiceUtility, disturbanceDefinitions, target);
    }

    
    private Calibrator(IInfrastructureServiceUtility ifServiceUtility,
            IRollingStockServiceUtility rsServiceUtility,
            ITimetableServiceUtility ttServiceUtility, List<DisturbanceDefinition> disturbanceDefinitions, DelayLogger[] target) {
        this.infraServiceUtility = ifServiceUtility;
        this.rollingStockServiceUtility = rsServiceUtility;
        this.timetableServiceUtility = ttServiceUtility;
        this.disturbanceDefinitions = disturbanceDefinitions;
        this.target = target;
    }
    /**
     * Start calibration with applied initial disturbance definition
     * @param from Start of target simulation time period
     * @param to End of target simulation time period
     * @param convergenceCost terminate condition of calibrator, if cost is smaller than the value  
     */
    public void calibrate(Time from, Time to, double convergenceCost) {
        // initialize fills the evaluator, the parameter list, the learning rates and the
        // derivative array that the loop reads; on failure nothing is simulated.
        if (!initialize(from, to)) {
            System.out.println("Failed in initializing calibrator");
            return;
        }
        // The starting definitions are scored once before any adjustment, so a starting cost
        // already at or below convergenceCost ends the call after this one batch.
        MultipleSimulationManager simulator = getMultipleSimulationManager(disturbanceDefinitions);
        //add logger without disturbance to delay. 
        simulator.start(from, to, loggerWithoutDisturbance);
        Date currentRealTime = new Date();
        double cost = evaluator.log(currentRealTime, simulator.getLoggers(), disturbanceDefinitions);
        
        // Zero-filled, so in the first round every product of current and last derivative is 0 and
        // adjustParametersWithRPROP takes its plain gradient step.
        double[] lastPartialDerivatives = new double[parameters.size()];
        int round = 1;
        // Ends when cost reaches convergenceCost or after maxRound rounds; each round starts one
        // probe batch per parameter and then one scored batch.
        while (cost > convergenceCost && round <= maxRound) {
            calculatePartialDerivatives(cost);
            adjustParametersWithRPROP(lastPartialDerivatives);
            // The adjusted values are scaled, so they are turned back into definitions in real
            // units before the next batch.
            disturbanceDefinitions = generateDisturbanceDefinitions(parameters, disturbanceDefinitions);
            simulator = getMultipleSimulationManager(disturbanceDefinitions);
            simulator.start(from, to, loggerWithoutDisturbance);
            currentRealTime = new Date();
            cost = evaluator.log(currentRealTime, simulator.getLoggers(), disturbanceDefinitions);
            
            //track partial derivatives
            for (int i = 0; i < partialDerivatives.length; i++) {
                // Copied after the step so that the next round compares its derivative signs with
                // this round's.
                lastPartialDerivatives[i] = partialDerivatives[i];
            }
            round++;
        }
    }

    private boolean initialize(Time from, Time to) {
        SingleSimulationManager timetableSimulator = SingleSimulationManager.getInstance(infraServiceUtility,
                rollingStockServiceUtility, timetableServiceUtility);
        timetableSimulator.setTimePeriod(from, to);
        timetableSimulator.run();
        loggerWithoutDisturbance = timetableSimulator.getDelayLogger();
        // Without a baseline logger there is nothing to pass to the batch runs, so calibration
        // stops here.
        if (loggerWithoutDisturbance == null) {
            return false;
        }
        // The evaluator groups the baseline trains' trips by train class and builds the target
        // statistics once, for every later cost.
        evaluator = new CalibrationEvaluator(target, timetableSimulator.getTrainSimulators());
        
        this.from = from;
        this.to = to;
        
        parameters = generateParameters(disturbanceDefinitions);
        learningRates = new double[parameters.size()];
        partialDerivatives = new double[parameters.size()];
        // Every parameter starts at a learning rate of 0.001, which is also the lower bound used
        // in adjustParametersWithRPROP.
        for (int i = 0; i < learningRates.length; i++) {
            learningRates[i] = 0.001;
        }
        return true;
    }

    private MultipleSimulationManager getMultipleSimulationManager(List<DisturbanceDefinition> disturbanceDefinitions) {
        return MultipleSimulationManager
                .getInstance(infraServiceUtility, rollingStockServiceUtility, timetableServiceUtility,
                        disturbanceDefinitions, size);
    }

    private void calculatePartialDerivatives(double currentCost) {
        MultipleSimulationManager[] simulators = new MultipleSimulationManager[parameters.size()];
        for (int i = 0; i < parameters.size(); i++) {
            List<Double> deltaParameters = new ArrayList<>();
            deltaParameters.addAll(parameters);
            // Forward difference: steps up by delta, or down when that would pass 1; e.g. a value
            // of 0.995 is probed at 0.985 with appliedDelta -0.01, and dividing by that negative
            // step keeps the slope's sign right.
            double appliedDelta = parameters.get(i) + delta > 1 ? -1 * delta : delta;
            deltaParameters.set(i, parameters.get(i) + appliedDelta);
            List<DisturbanceDefinition> deltaDefinitions = generateDisturbanceDefinitions(deltaParameters, disturbanceDefinitions);
            
            simulators[i] = getMultipleSimulationManager(deltaDefinitions);
            simulators[i].start(from, to, loggerWithoutDisturbance);

            // Scored without log, so the probe batches are not recorded in the evaluator's history
            // of costs.
            double cost = evaluator
                    .calculateCostsForOperationalSimulation(simulators[i].getLoggers());
            partialDerivatives[i] = (cost - currentCost) / appliedDelta;
            System.out.println(i + "th-para: "  + parameters.get(i) + " deltpara: " + deltaParameters.get(i));
            System.out.println("Value:" + disturbanceDefinitions.get(getDefinitionIndex(i)));
            System.out.println("Delta: " + deltaDefinitions.get(getDefinitionIndex(i)));
            System.out.println(i + "th-partialDerivatives: " + partialDerivatives[i] + " cost: " + cost
                    + "; currentcost: " + currentCost + "; delta:" + appliedDelta);
        }
    }

    /**
     * Index of the definition that parameter i belongs to.
     */
    private int getDefinitionIndex(int parameterIndex) {
        // Each definition with a distribution owns one probability slot plus one slot per
        // distribution parameter; e.g. definitions with 2 and 3 parameters hold indices 0 to 2 and
        // 3 to 6, so index 4 returns 1. Definitions without a distribution own no slots, and -1
        // means the index lies past the end.
        int indexEnd = 0;
        for (int i = 0; i < disturbanceDefinitions.size(); i++) {
            DistributionDefinition distributionDef = disturbanceDefinitions.get(i).getDistributionDef();
            if (distributionDef != null) {
                indexEnd += distributionDef.getParameters().size() + 1;
                if (parameterIndex < indexEnd) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Per definition the probability comes first, then each parameter divided by its maximum,
     * giving the scaled values that the update rules keep in the range 0 to 1.
     */
    private List<Double> generateParameters(List<DisturbanceDefinition> disturbanceDefinitions) {
        List<Double> parameters = new ArrayList<>();
        for (DisturbanceDefinition def : disturbanceDefinitions) {
            if (def.getDistributionDef() != null) {
                parameters.add(def.getDistributionDef().getProbability());
                for (int i = 0; i < def.getDistributionDef().getParameters().size(); i++) {
                    double normalizedValue = def.getDistributionDef().getParameters().get(i)/def.getDistributionDef().getMaxParameter(i);
                    parameters.add(normalizedValue);
                }
            }
        }
        return parameters;
    }
    
    /**
     * Inverse of generateParameters; must walk the definitions in the same order and skip the same
     * entries, or indices shift onto the wrong definition. Definitions without a distribution are
     * kept as they are.
     */
    private List<DisturbanceDefinition> generateDisturbanceDefinitions(List<Double> parameters, List<DisturbanceDefinition> refDefs){
        List<DisturbanceDefinition> defs = new ArrayList<>();
        int indexStart = 0;
        for (DisturbanceDefinition def : disturbanceDefinitions) {
            if (def.getDistributionDef() != null) {
                List<Double> defParameters = new ArrayList<>();
                double probability = parameters.get(indexStart);
                for (int i = 1; i <= def.getDistributionDef().getParameters().size(); i++) {
                    // Slot 0 of each group is the probability, so slot i is scaled back with
                    // getMaxParameter(i - 1).
                    double deNormalizedValue = parameters.get(indexStart + i)*def.getDistributionDef().getMaxParameter(i - 1);
                    defParameters.add(deNormalizedValue);
                }
                // New definition objects are built so the passed-in definitions stay unchanged;
                // type, train class group and start station carry over from the old definition.
                DistributionDefinition distributionDef = new DistributionDefinition(def.getDistributionDef().getType(), probability, defParameters);
                defs.add(new DisturbanceDefinition(def.getType(), distributionDef, def.getTrainClassGroup(), def.getStartStation()));
                // Advances by the same count of one plus the parameter count that
                // generateParameters emitted for this definition.
                indexStart += (def.getDistributionDef().getParameters().size() + 1);
            } else {
                defs.add(def);
            }
        }
        return defs;
    }
    
    private void adjustParametersWithRPROP(double[] lastDerivatives) {
        // Same-sign derivatives grow a rate by 1.2 up to 1, and a sign flip shrinks it by 0.8 down
        // to 0.001.
        float increaseFactor = 1.2f;
        float decreaseFactor = 0.8f;
        float max = 1f;
        float min = 0.001f;

        for (int i = 0; i < partialDerivatives.length; i++) {
            // Same sign: the rate grows before the step, e.g. 0.001 becomes 0.0012, and the
            // stepped value is clamped by correctParameter.
            if (partialDerivatives[i] * lastDerivatives[i] > 0) {
                learningRates[i] = Math.min(learningRates[i] * increaseFactor,
                        max);
                double newPara = correctParameter(
                        parameters.get(i) - learningRates[i] * partialDerivatives[i]);
                parameters.set(i, newPara);  
            } else if (partialDerivatives[i] * lastDerivatives[i] < 0) {
                // Sign flip: moves back along the previous derivative instead of stepping on the
                // new one, then shrinks the rate.
                double newPara = parameters.get(i) + learningRates[i] * lastDerivatives[i];
                // This branch only rejects values outside the normalized range 0 to 1 rather than
                // clamping them into it.
                if (newPara > 0 && newPara < 1) {
                    parameters.set(i, newPara);
                }
                learningRates[i] = Math.max(learningRates[i] * decreaseFactor,
                        min);
            } else if (partialDerivatives[i] * lastDerivatives[i] == 0) {
                // A zero product, which includes the first round, takes a gradient step with the
                // rate unchanged.
                double newPara = correctParameter(
                        parameters.get(i) - learningRates[i] * partialDerivatives[i]);
                parameters.set(i, newPara);
            }
                
        }

    }
    
    /**
     * Values outside 0 to 1 are set to 0.01 or 0.99, just inside the range rather than on its
     * bounds.
     */
    private double correctParameter(double para) {
        double newPara = para;
        if (newPara < 0) {
            newPara = 0.01;
        }
        
        if (newPara > 1) {
            newPara = 0.99;
        }
        return newPara;
    }
    
    private IInfrastructureServiceUtility infraServiceUtility;
    private IRollingStockServiceUtility rollingStockServiceUtility;
    private ITimetableServiceUtility timetableServiceUtility;
    private List<DisturbanceDefinition> disturbanceDefinitions;
    
    private List<Double> parameters;
    private double[] learningRates;
    private double[] partialDerivatives;
    /**
     * Step size of the finite-difference probe, in scaled parameter units.
     */
    private double delta = 0.01;

    /**
     * Batch size passed to every MultipleSimulationManager built here.
     */
    private int size = 50;
    private int maxRound = 1000;
    private DelayLogger loggerWithoutDisturbance;
    private DelayLogger[] target;
    private Time from;
    private Time to;
  
    private CalibrationEvaluator evaluator;
}
