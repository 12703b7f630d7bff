/*
 * Builds and runs one discrete-event simulation. run creates a fresh event manager and
 * infrastructure simulator, loads the trips, makes one train simulator per trip section with its
 * routes and disturbances, and queues each section's start event. It then drains the queue; when
 * the queue is empty, it asks the infrastructure simulator to retry pending requests at the
 * current time plus sixty seconds. It stops when neither step yields work or the stop signal is
 * true. The setters take effect only if called before run.
 */
package cymenia.simulation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cymenia.dispatching.IDispatching;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.rollingstock.service.IRollingStockServiceUtility;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.events.EventManager;
import cymenia.simulation.events.totrain.TrainStartEvent;
import cymenia.simulation.infrastructure.InfrastructureSimulator;
import cymenia.simulation.logs.DelayLogger;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.simulation.train.TrainSimulator;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.timetable.service.ITimetableServiceUtility;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * Runs one simulation of the timetable, with the disturbances of one run or none.
 */
public class SingleSimulationManager implements Runnable {
	public static final int INACTIVE = 0;
	public static final int RUNNING = 1;
	/** Pending requests are retested once this interval has passed since their last test. */
	private static final Duration DEADLOCK_TEST_INTERVAL = Duration.fromTotalSecond(60.0);

	private final IInfrastructureServiceUtility ifServiceUtility;
	private final ITimetableServiceUtility ttServiceUtility;
	private final Map<String, Map<DisturbanceType, Map<Integer, Disturbance>>> disturbances;
	/**
	 * Collects every train simulator made in run, in trip then section order; DelayLogger and
	 * getTrainSimulators read this same list.
	 */
	private final List<AbstractTrainSimulator> trainSimulators = new ArrayList<>();
	private IDispatching dispatchingSystem;
	private Time from;
	private Time to;
	private DelayLogger delayLogger;
	private BooleanSupplier stopped = () -> false;

	private SingleSimulationManager(IInfrastructureServiceUtility ifServiceUtility, ITimetableServiceUtility ttServiceUtility,
			Map<String, Map<DisturbanceType, Map<Integer, Disturbance>>> disturbances) {
		this.ifServiceUtility = ifServiceUtility;
		this.ttServiceUtility = ttServiceUtility;
		this.disturbances = disturbances;
	}

	/**
	 * The rolling stock utility is accepted but not kept; with no disturbance map, setDisturbances
	 * is never called on the trains.
	 */
	public static SingleSimulationManager getInstance(IInfrastructureServiceUtility ifServiceUtility,
			IRollingStockServiceUtility rsServiceUtility, ITimetableServiceUtility ttServiceUtility) {
		return new SingleSimulationManager(ifServiceUtility, ttServiceUtility, null);
	}

	/**
	 * @param disturbances one run's disturbances by trip number, as DisturbanceGenerator draws them
	 */
	public static SingleSimulationManager getInstance(IInfrastructureServiceUtility ifServiceUtility,
			IRollingStockServiceUtility rsServiceUtility, ITimetableServiceUtility ttServiceUtility,
			Map<String, Map<DisturbanceType, Map<Integer, Disturbance>>> disturbances) {
		return new SingleSimulationManager(ifServiceUtility, ttServiceUtility, disturbances);
	}

	/**
	 * Only the trips starting in the period run, when both ends are set.
	 */
	public void setTimePeriod(Time from, Time to) {
		this.from = from;
		this.to = to;
	}

	public void setDispatchingSystem(IDispatching dispatchingSystem) {
		this.dispatchingSystem = dispatchingSystem;
	}

	/**
	 * Once the signal is true, the run ends at its next event and leaves no delay logger.
	 */
	public void setStopSignal(BooleanSupplier stopped) {
		this.stopped = stopped;
	}

	@Override
	public void run() {
		EventManager eventManager = new EventManager();
		InfrastructureSimulator infrastructureSimulator = new InfrastructureSimulator(eventManager);
		if (dispatchingSystem != null) {
			infrastructureSimulator.setDispatchingSystem(dispatchingSystem);
		}
		// Every to-infrastructure event is delivered to this listener, so it must be set before
		// any event is processed.
		eventManager.setInfrastructureSimulator(infrastructureSimulator);
		// Filtering by period needs both ends; with only one set, all trips are loaded.
		List<Trip> trips = (from != null && to != null) ? ttServiceUtility.getTimetableService().findAllTrips(from, to)
				: ttServiceUtility.getTimetableService().findAllTrips();
		for (Trip trip : trips) {
			for (TripSection tripSection : trip.getTripSections()) {
				LinkPath path = LinkPath.create();
				for (TripElement element : tripSection.getTripElements()) {
					path.append(element.getPath());
				}
				// A new SimpleTrain is made per section, so sections of one trip share the trip
				// number but not the train object.
				AbstractTrainSimulator trainSimulator = TrainSimulator.getInstance(eventManager, tripSection,
						SimpleTrain.create(trip.getNumber(), trip.getTrainDefinition()),
						ifServiceUtility.getInfrastructureService().findRoutes(path));
				if (disturbances != null) {
					// Looked up by trip number, so every section of a trip gets the same map; a
					// trip with no entry gets null.
					trainSimulator.setDisturbances(disturbances.get(trip.getNumber()));
				}
				trainSimulators.add(trainSimulator);
				// Equal start times keep this loop's order, since the queue is first in first out
				// at equal times.
				eventManager.raiseEventToTrain(TrainStartEvent.create(tripSection.getStartTime(), trainSimulator));
			}
		}
		// when the queue runs dry, pending requests are retried once the deadlock test interval has passed
		while (eventManager.processNextEvent() || (eventManager.getCurrentTime() != null
				&& infrastructureSimulator.processPendingRequest(eventManager.getCurrentTime().add(DEADLOCK_TEST_INTERVAL)))) {
			// Checked only after a step that did work; when no events or retries remain, the loop
			// ends without consulting it.
			if (stopped.getAsBoolean()) {
				return;
			}
		}
		delayLogger = DelayLogger.create(trainSimulators);
	}

	/**
	 * Null when nothing ran or the run was stopped.
	 */
	public DelayLogger getDelayLogger() {
		return delayLogger;
	}

	public List<AbstractTrainSimulator> getTrainSimulators() {
		return trainSimulators;
	}
}
