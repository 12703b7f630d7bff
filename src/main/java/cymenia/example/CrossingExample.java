/*
 * Builds a small single-track network, a train type and two opposing trips that meet at a passing
 * loop, then runs the simulation packages with them. The constructor creates the links, platforms,
 * signals and routes, adds the routes to the given infrastructure service, and keeps the four legs
 * as paths; eastbound and westbound turn those legs into timetable trips. main runs one
 * undisturbed simulation and passes its delay log as the baseline for fifty runs with random entry
 * delays. It prints mean delays per stop, then starts a calibration from a different disturbance
 * guess against the batch logs.
 */
package cymenia.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import cymenia.atp.ATPSystem;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.Geometry;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.object.dto.OperationalPoint;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.infrastructure.service.InfrastructureService;
import cymenia.infrastructure.service.InfrastructureServiceUtility;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.infrastructure.signalling.dto.Signal;
import cymenia.rollingstock.dto.ResistanceCoefficient;
import cymenia.rollingstock.dto.TractiveEffort;
import cymenia.rollingstock.dto.TrainClass;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.dto.VehicleDefinition;
import cymenia.rollingstock.service.RollingStockServiceUtility;
import cymenia.simulation.MultipleSimulationManager;
import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.disturbances.DistributionDefinition;
import cymenia.simulation.disturbances.DistributionType;
import cymenia.simulation.disturbances.DisturbanceDefinition;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.logs.DelayLogger;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.service.ITimetableServiceUtility;
import cymenia.timetable.service.TimetableService;
import cymenia.timetable.service.TimetableServiceUtility;
import cymenia.units.Coordinate;
import cymenia.units.Force;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;
import garrotor.simulation.calibration.Calibrator;

/**
 * Example: a single-track line W - P - E with a passing loop at P, two opposing trains that cross
 * there; one simulation, a batch of disturbed simulations, and a calibration.
 */
public class CrossingExample {
	public final TrainClass regional = TrainClass.create("regional");
	/**
	 * Declared after regional because field initializers run in order; swapping the two lines
	 * would pass a null train class to createTrain.
	 */
	public final TrainDefinition train = createTrain(regional);
	public final Station west = Station.create("W");
	public final Station loop = Station.create("P");
	public final Station east = Station.create("E");
	/** Stops: W, P on the main loop track M1, P on the siding M2, E. */
	public final OperationalPoint w;
	public final OperationalPoint p1;
	public final OperationalPoint p2;
	public final OperationalPoint e;
	/** The eastbound legs W - P1 - E and the westbound legs E - P2 - W. */
	public final LinkPath wToP1;
	public final LinkPath p1ToE;
	public final LinkPath eToP2;
	public final LinkPath p2ToW;

	private CrossingExample(InfrastructureService service) {
		// Links run west to east: TW from 0 to 600 m, L1 to 3600, switch SW1 to 3650, loop tracks
		// M1 (y 0) and M2 (y 50) to 4450, SW2 to 4500, L2 to 7500 and TE to 8100. Switch ways are
		// 50 m long, 100 km/h straight and 60 km/h on the diverging way toward M2; every link made
		// with track gets 120 km/h.
		Link tw = track("TW", west, 600, 0, 0, 600, 0);
		Link l1 = track("L1", null, 3000, 600, 0, 3600, 0);
		InfrastructureElement sw1 = InfrastructureElement.create("SW1", loop);
		Link sw1Straight = link(sw1, 50, 100, 3600, 0, 3650, 0);
		Link sw1Diverging = link(sw1, 50, 60, 3600, 0, 3650, 50);
		Link m1 = track("M1", loop, 800, 3650, 0, 4450, 0);
		Link m2 = track("M2", loop, 800, 3650, 50, 4450, 50);
		InfrastructureElement sw2 = InfrastructureElement.create("SW2", loop);
		Link sw2Straight = link(sw2, 50, 100, 4450, 0, 4500, 0);
		Link sw2Diverging = link(sw2, 50, 60, 4450, 50, 4500, 0);
		Link l2 = track("L2", null, 3000, 4500, 0, 7500, 0);
		Link te = track("TE", east, 600, 7500, 0, 8100, 0);

		// Each platform sits in the middle of its track and also on the reverse link, so W at 300
		// m on TW is at 600 − 300 = 300 m westbound as well.
		w = stop("W", tw, 300);
		p1 = stop("P1", m1, 400);
		p2 = stop("P2", m2, 400);
		e = stop("E", te, 300);
		// SW and S1E bound the first eastbound route, at the start of TW and the east end of M1;
		// S2W is at 800 m on reversed M2, which is the west end of M2.
		Signal westExit = signal("SW", tw, 0);
		Signal m1East = signal("S1E", m1, 800);
		Signal m2West = signal("S2W", m2.getReverse(), 800);
		Signal eastExit = signal("SE", te.getReverse(), 0);
		// Four routes, each starting at the signal where the previous one ends. Eastbound, SW to
		// S1E runs over the straight way of SW1 onto M1, and S1E to SEE runs to the end of TE.
		// Westbound, SE to S2W runs through the diverging way of SW2 onto M2, and S2W to SWW runs
		// to the end of TW.
		service.addRoute(route(westExit, m1East, whole(tw), whole(l1), whole(sw1Straight), whole(m1)));
		service.addRoute(route(m1East, signal("SEE", te, 600), whole(sw2Straight), whole(l2), whole(te)));
		service.addRoute(route(eastExit, m2West, whole(te.getReverse()), whole(l2.getReverse()),
				whole(sw2Diverging.getReverse()), whole(m2.getReverse())));
		service.addRoute(route(m2West, signal("SWW", tw.getReverse(), 600), whole(sw1Diverging.getReverse()),
				whole(l1.getReverse()), whole(tw.getReverse())));

		// Paths and routes reuse these same Link objects and their getReverse() twins; positions
		// and edges compare links with ==, so a newly created link here would never match. Every
		// leg is 300 + 3000 + 50 + 400 = 3750 m long.
		wToP1 = path(edge(tw, 300, 600), whole(l1), whole(sw1Straight), edge(m1, 0, 400));
		p1ToE = path(edge(m1, 400, 800), whole(sw2Straight), whole(l2), edge(te, 0, 300));
		eToP2 = path(edge(te.getReverse(), 300, 600), whole(l2.getReverse()), whole(sw2Diverging.getReverse()),
				edge(m2.getReverse(), 0, 400));
		p2ToW = path(edge(m2.getReverse(), 400, 800), whole(sw1Diverging.getReverse()), whole(l1.getReverse()),
				edge(tw.getReverse(), 0, 300));
	}

	/**
	 * Builds the network and adds its routes to the service.
	 */
	public static CrossingExample create(InfrastructureService service) {
		return new CrossingExample(service);
	}

	/**
	 * A locomotive of 20 m and 80 t (250 kN up to 40 km/h, then constant power) and five
	 * coaches of 26 m and 40 t: 150 m, 120 km/h, braking at 0.5 m/s².
	 */
	public static TrainDefinition createTrain(TrainClass trainClass) {
		List<VehicleDefinition> vehicles = new ArrayList<>();
		vehicles.add(VehicleDefinition.create(Length.fromMeter(20), 80000,
				ResistanceCoefficient.create(Force.fromNewton(2000), 20, 0.5),
				Arrays.asList(TractiveEffort.create(Velocity.fromKilometerPerHour(0), Force.fromNewton(250000),
						Velocity.fromKilometerPerHour(40), Force.fromNewton(250000)),
						TractiveEffort.create(Velocity.fromKilometerPerHour(40), Force.fromNewton(250000),
								Velocity.fromKilometerPerHour(160), Force.fromNewton(62500)))));
		// Coaches get a null resistance coefficient and no tractive effort, so only the locomotive
		// pulls; the train weighs 80 t + 5 × 40 t = 280 t.
		for (int i = 0; i < 5; i++) {
			vehicles.add(VehicleDefinition.create(Length.fromMeter(26), 40000, null, Collections.emptyList()));
		}
		return TrainDefinition.create(trainClass, vehicles, Velocity.fromKilometerPerHour(120), 0.5,
				EnumSet.of(ATPSystem.ETCS2));
	}

	/**
	 * An eastbound trip W - P1 - E leaving W at the minute given, with a minute's stop at P and
	 * four minutes on each leg.
	 */
	public Trip eastbound(String number, int hour, int minute) {
		return trip(number, hour, minute, w, wToP1, p1, p1ToE, e);
	}

	/**
	 * A westbound trip E - P2 - W, timed as eastbound.
	 */
	public Trip westbound(String number, int hour, int minute) {
		return trip(number, hour, minute, e, eToP2, p2, p2ToW, w);
	}

	private Trip trip(String number, int hour, int minute, OperationalPoint from, LinkPath firstLeg,
			OperationalPoint via, LinkPath secondLeg, OperationalPoint to) {
		// Each stop gets an arrival time, then a departure time, as offsets from the given minute.
		// For 101 at 8:00 this gives W 8:00/8:01, P1 8:05/8:06 and E 8:10/8:11, i.e. 240 s per
		// 3750 m leg, about 56 km/h on average. The last element has an empty path because the
		// trip ends there.
		return Trip.create(number, train, Arrays.asList(
				TripElement.create(from, Time.getInstance(hour, minute, 0), Time.getInstance(hour, minute + 1, 0), firstLeg),
				TripElement.create(via, Time.getInstance(hour, minute + 5, 0), Time.getInstance(hour, minute + 6, 0), secondLeg),
				TripElement.create(to, Time.getInstance(hour, minute + 10, 0), Time.getInstance(hour, minute + 11, 0), LinkPath.create())));
	}

	/**
	 * A track from (x1, y1) to (x2, y2) at 120 km/h; returns its link in that direction.
	 */
	public static Link track(String name, Station station, double meter, double x1, double y1, double x2, double y2) {
		return link(Track.create(name, station), meter, 120, x1, y1, x2, y2);
	}

	public static Link link(InfrastructureElement element, double meter, double kilometerPerHour, double x1, double y1, double x2, double y2) {
		// Every link in the example is built here; Link.create also makes the reverse with swapped
		// end points.
		return Link.create(element, Length.fromMeter(meter), Geometry.create(Velocity.fromKilometerPerHour(kilometerPerHour),
				Coordinate.create(x1, y1), Coordinate.create(x2, y2)));
	}

	/**
	 * A platform at the distance on the link and at the same point of its reverse.
	 */
	public static OperationalPoint stop(String name, Link link, double meter) {
		return OperationalPoint.create(name, position(link, meter),
				position(link.getReverse(), link.getLength().getMeter() - meter));
	}

	public static Signal signal(String name, Link link, double meter) {
		return Signal.create(name, position(link, meter));
	}

	public static RelativePosition position(Link link, double meter) {
		return RelativePosition.create(link, Length.fromMeter(meter));
	}

	public static LinkEdge edge(Link link, double from, double to) {
		return LinkEdge.create(link, Length.fromMeter(from), Length.fromMeter(to));
	}

	public static LinkEdge whole(Link link) {
		// Spans the link from 0 to its full length; routes and the middle parts of legs use each
		// link entirely.
		return edge(link, 0, link.getLength().getMeter());
	}

	public static LinkPath path(LinkEdge... edges) {
		return LinkPath.create(Arrays.asList(edges));
	}

	/**
	 * A route with one partial route per edge.
	 */
	public static Route route(Signal start, Signal end, LinkEdge... edges) {
		List<PartialRoute> partialRoutes = new ArrayList<>();
		for (LinkEdge edge : edges) {
			// Each edge becomes its own partial route, so a route over four links has four partial
			// routes.
			partialRoutes.add(PartialRoute.create(path(edge)));
		}
		return Route.create(start, end, null, partialRoutes);
	}

	public static void main(String[] args) {
		IInfrastructureServiceUtility ifUtility = InfrastructureServiceUtility.getInstance();
		ITimetableServiceUtility ttUtility = TimetableServiceUtility.getInstance();
		RollingStockServiceUtility rsUtility = RollingStockServiceUtility.getInstance();
		CrossingExample example = create(ifUtility.getInfrastructureService());
		TimetableService timetable = ttUtility.getTimetableService();
		// 202 is timetabled on L2 from 8:03 to 8:07, and 101 is due to leave P onto L2 at 8:06, so
		// the two trains meet at the loop: 101 on M1 and 202 on M2.
		timetable.addTrip(example.eastbound("101", 8, 0));
		timetable.addTrip(example.westbound("202", 8, 2));

		SingleSimulationManager single = SingleSimulationManager.getInstance(ifUtility, rsUtility, ttUtility);
		single.run();
		// The undisturbed delays are printed and also become the baseline that the batch runs are
		// compared with.
		DelayLogger baseline = single.getDelayLogger();
		System.out.println("== One simulation: delays per stop (arrival / departure)");
		printDelays(timetable, new DelayLogger[] { baseline });

		// The disturbance that generates the batch data is probability 0.5 with an exponential
		// mean of 120 s.
		List<DisturbanceDefinition> known = definitions(example, 0.5, 120);
		MultipleSimulationManager batch = MultipleSimulationManager.getInstance(ifUtility, rsUtility, ttUtility, known, 50);
		batch.start(baseline);
		System.out.println("== 50 disturbed simulations (" + known.get(0) + "): mean delays per stop against the undisturbed run");
		printDelays(timetable, batch.getLoggers());

		// The calibration starts from 0.4 and 90 s, away from the 0.5 and 120 s that produced the
		// batch logs it is given.
		List<DisturbanceDefinition> guess = definitions(example, 0.4, 90);
		System.out.println("== Calibration from " + guess.get(0));
		Calibrator.getInstance(ifUtility, rsUtility, ttUtility, guess, batch.getLoggers()).calibrate(null, null, 0.025);
	}

	private static List<DisturbanceDefinition> definitions(CrossingExample example, double probability, double meanSecond) {
		Set<TrainClass> group = Collections.singleton(example.regional);
		// A single ENTRY_DELAY disturbance for the regional class only, with an exponential
		// distribution whose only parameter is meanSecond; the last constructor argument is left
		// null.
		return Collections.singletonList(new DisturbanceDefinition(DisturbanceType.ENTRY_DELAY,
				new DistributionDefinition(DistributionType.EXPONENTIAL, probability, Collections.singletonList(meanSecond)), group, null));
	}

	private static void printDelays(TimetableService timetable, DelayLogger[] loggers) {
		for (Trip trip : timetable.findAllTrips()) {
			StringBuilder sb = new StringBuilder("Trip " + trip.getNumber() + ":");
			// Only the first trip section is read; delay arrays are indexed by the same positions
			// as its elements.
			List<TripElement> elements = trip.getTripSections().get(0).getTripElements();
			for (int i = 0; i < elements.size(); i++) {
				double[] sums = new double[2];
				int count = 0;
				for (DelayLogger logger : loggers) {
					// Loggers that are null or hold no delays for the trip are skipped. Values of
					// getDelays(…, 1) print first and those of (…, 2) second, in the order of the
					// arrival/departure header. If no logger qualifies, count stays 0 and the mean
					// prints as NaN.
					if (logger != null && logger.getDelays(trip.getNumber(), 1) != null) {
						sums[0] += logger.getDelays(trip.getNumber(), 1)[i].getSecond();
						sums[1] += logger.getDelays(trip.getNumber(), 2)[i].getSecond();
						count++;
					}
				}
				// %+.0f always shows a sign, so a mean delay of 35.4 s prints as +35 s and an
				// early run shows a minus sign.
				sb.append(String.format("  %s %+.0f s / %+.0f s", elements.get(i).getOperationalPoint(),
						sums[0] / count, sums[1] / count));
			}
			System.out.println(sb);
		}
	}
}
