/*
 * Runs a batch of simulations in parallel, each with its own generated set of disturbances, and
 * compares each run's delays against one run without disturbances. start builds a
 * DisturbanceGenerator from timetable trips, taking either all trips or a time window. It then
 * submits one SingleSimulationManager per slot to a fixed thread pool of the same size; every run
 * shares the configured dispatching system and a stop signal that reads the stopped flag. start
 * blocks until every submitted run ends and then fills loggers with compared delay loggers, while
 * status and stopped are volatile so another thread can poll progress or call stop meanwhile.
 */
package cymenia.simulation;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import cymenia.dispatching.FCFSDispatchingSystem;
import cymenia.dispatching.IDispatching;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.rollingstock.service.IRollingStockServiceUtility;
import cymenia.simulation.disturbances.DisturbanceDefinition;
import cymenia.simulation.disturbances.DisturbanceGenerator;
import cymenia.simulation.infrastructure.InfrastructureSimulator;
import cymenia.simulation.logs.DelayLogger;
import cymenia.timetable.service.ITimetableServiceUtility;
import cymenia.units.Time;

/**
 * Manager class to start and administer multiple simulations with multiple disturbances on multiple threads.
 */
public class MultipleSimulationManager {
    private IInfrastructureServiceUtility ifServiceUtility;
    private IRollingStockServiceUtility rsServiceUtility;
    private ITimetableServiceUtility ttServiceUtility;
    private InfrastructureSimulator infrastructureSimulator;

    /**
     * size is both the number of runs and the number of pool threads.
     */
    public static MultipleSimulationManager getInstance(IInfrastructureServiceUtility ifServiceUtility, IRollingStockServiceUtility rsServiceUtility, ITimetableServiceUtility ttServiceUtility, List<DisturbanceDefinition> disturbanceDefinitions, int size) {
        return new MultipleSimulationManager(ifServiceUtility, rsServiceUtility, ttServiceUtility, disturbanceDefinitions, size);
    }

    private MultipleSimulationManager(IInfrastructureServiceUtility ifServiceUtility, IRollingStockServiceUtility rsServiceUtility, ITimetableServiceUtility ttServiceUtility, Collection<DisturbanceDefinition> disturbanceDefinitions, int size) {
        this.ifServiceUtility = ifServiceUtility;
        this.rsServiceUtility = rsServiceUtility;
        this.ttServiceUtility = ttServiceUtility;
        this.disturbanceDefinitions = disturbanceDefinitions;
        this.size = size;
        // The array is sized once here, and start rewrites every slot on each call.
        loggers = new DelayLogger[this.size];
    }

    public void setDispatchingSystem(IDispatching dispatchingSystem) {
        this.dispatching = dispatchingSystem;
    }

    public IDispatching getDispatchingSystem() {
        return dispatching;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Null bounds make start use every trip in the timetable.
     */
    public void start(DelayLogger loggerWithoutDisturbance) {
        start(null, null, loggerWithoutDisturbance);
    }

    public void start(Time from, Time to, DelayLogger loggerWithoutDisturbance) {
        // With no disturbance definitions, start returns at once, leaving status unchanged and
        // loggers unfilled.
        if (disturbanceDefinitions == null) {
            return;
        }
        status = SingleSimulationManager.RUNNING;
        stopped = false;
        // The window applies only when both bounds are set; if only one is null, all trips are
        // used, yet the same from and to still reach each run through setTimePeriod.
        if (from != null && to != null) {
            disturbanceGenerator = new DisturbanceGenerator(ttServiceUtility.getTimetableService().findAllTrips(from, to), disturbanceDefinitions, size);
        } else {
            disturbanceGenerator = new DisturbanceGenerator(ttServiceUtility.getTimetableService().findAllTrips(), disturbanceDefinitions, size);
        }
        disturbanceGenerator.buildDisturbances();

        ExecutorService pool = Executors.newFixedThreadPool(size);

        Collection<Future<?>> futures = new LinkedList<Future<?>>();
        SingleSimulationManager[] simulators = new SingleSimulationManager[size];
        // Checking stopped here means a stop during setup leaves the remaining slots null and
        // never submitted.
        for (int i = 0; i < size && !stopped; i++) {
            simulators[i] = SingleSimulationManager.getInstance(ifServiceUtility, rsServiceUtility, ttServiceUtility, disturbanceGenerator.getDisturbances(i));
            simulators[i].setTimePeriod(from, to);
            simulators[i].setDispatchingSystem(dispatching);
            // The lambda reads the field on each call, so a stop() after submission still reaches
            // runs that are already under way.
            simulators[i].setStopSignal(() -> stopped);
            futures.add(pool.submit(simulators[i]));
        }
        // This will make the executor accept no new threads
        // and finish all existing threads in the queue
        pool.shutdown();
        // Wait until all threads are finish
        for (Future<?> future : futures) {
            try {
                // A failed or interrupted run is only printed, and waiting goes on for the rest;
                // that run's logger is still read below if it is present.
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
        for (int i=0;i<size;i++) {
            // Runs without a delay logger, stopped or never started, leave a null slot.
            loggers[i] = null;
            if (simulators[i] != null && simulators[i].getDelayLogger() != null) {
                // Each run's delays are compared against the undisturbed logger passed to start.
                loggers[i] = simulators[i].getDelayLogger().getComparedDelayLogger(loggerWithoutDisturbance);
            }
        }
        // Status returns to inactive even when some runs failed.
        status = SingleSimulationManager.INACTIVE;
    }

    /**
     * Returns the internal array itself; its slots are null for runs that were skipped or had no
     * logger.
     */
    public DelayLogger[] getLoggers(){
        return loggers;
    }

    /**
     * Starts no further run; each run under way ends at its next event.
     */
    public void stop() {
        // The volatile write becomes visible to the pool threads through the stop signal.
        stopped = true;
    }

    public final InfrastructureSimulator getInfrastructureSimulator() {
        return infrastructureSimulator;
    }

    /**
     * FCFS is used unless setDispatchingSystem is called before start.
     */
    private IDispatching dispatching = new FCFSDispatchingSystem();
    private volatile int status = SingleSimulationManager.INACTIVE;
    private volatile boolean stopped;
    protected DisturbanceGenerator disturbanceGenerator;
    /**
     * The constructor always overwrites this default.
     */
    private int size=100;
    private Collection<DisturbanceDefinition> disturbanceDefinitions;
    private DelayLogger[] loggers;
}
