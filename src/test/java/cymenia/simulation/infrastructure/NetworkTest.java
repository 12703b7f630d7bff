/*
 * Tests infrastructure pieces alone on straight links A of 1000 m and B of 500 m: resource
 * overlap, a movement authority that grows, answers queries and shrinks, and one track's
 * allocation to trains on separate stretches.
 */
package cymenia.simulation.infrastructure;

import static cymenia.example.CrossingExample.edge;
import static cymenia.example.CrossingExample.link;
import static cymenia.example.CrossingExample.path;
import static cymenia.example.CrossingExample.position;
import static cymenia.example.CrossingExample.track;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import cymenia.example.CrossingExample;
import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.infrastructure.service.InfrastructureService;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.element.dto.Track;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.simulation.events.EventManager;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.simulation.train.TrainSimulator;
import cymenia.timetable.dto.Trip;
import cymenia.units.Length;
import cymenia.units.Time;

class NetworkTest {
	private final Link a = track("A", null, 1000, 0, 0, 1000, 0);
	private final Link b = track("B", null, 500, 1000, 0, 1500, 0);

	private static IInfrastructureResource resource(LinkEdge... edges) {
		return PartialRouteResource.create(PartialRoute.create(path(edges)));
	}

	@Test
	void overlapRule() {
		IInfrastructureResource first = resource(edge(a, 0, 500));
		// Stretches meeting only at 500 give NONE; sharing 200..500 in the same direction, or a
		// resource with itself, gives MERGING.
		assertEquals(OverlapType.NONE, first.getOverlapType(resource(edge(a, 500, 1000))));
		assertEquals(OverlapType.MERGING, first.getOverlapType(resource(edge(a, 200, 700))));
		assertEquals(OverlapType.MERGING, first.getOverlapType(first));
		// the reverse stretch 0..600 is 400..1000 on a
		assertEquals(OverlapType.OPPOSITING, first.getOverlapType(resource(edge(a.getReverse(), 0, 600))));
		// Reverse 0..500 is 500..1000, which only touches 0..500, and the empty stretch 300..300
		// overlaps nothing.
		assertEquals(OverlapType.NONE, first.getOverlapType(resource(edge(a.getReverse(), 0, 500))));
		assertEquals(OverlapType.NONE, first.getOverlapType(resource(edge(a, 300, 300))));

		InfrastructureElement junction = InfrastructureElement.create("J", null);
		Link straight = link(junction, 50, 100, 0, 0, 50, 0);
		Link diverging = link(junction, 50, 60, 0, 0, 50, 50);
		IInfrastructureResource overStraight = resource(edge(a, 900, 1000), edge(straight, 0, 50));
		// Different links of the same element J give CROSSING, the reversed straight link gives
		// OPPOSITING.
		assertEquals(OverlapType.CROSSING, overStraight.getOverlapType(resource(edge(diverging, 0, 50))));
		assertEquals(OverlapType.OPPOSITING, overStraight.getOverlapType(resource(edge(straight.getReverse(), 0, 50))));
		// the first overlap in path order decides
		assertEquals(OverlapType.MERGING, overStraight.getOverlapType(resource(edge(diverging, 0, 50), edge(a, 950, 1000))));
	}

	@Test
	void movementAuthorityOfTwoPartialRoutes() {
		LinkPath onA = path(edge(a, 0, 1000));
		LinkPath onB = path(edge(b, 0, 500));
		// A path stopping at 500 on A cannot take B, so append returns false.
		assertFalse(path(edge(a, 0, 500)).append(onB));
		MovementAuthority ma = MovementAuthority.create(Time.getInstance(8, 0, 0), Time.getInstance(8, 0, 0), path(edge(a, 0, 1000)));
		ma.extend(onB, Time.getInstance(8, 1, 0));

		assertEquals(1500, ma.getMAPath().getLength().getMeter());
		// Position 200 on B lies 1000 on A plus 200 = 1200 m from the path start.
		assertEquals(1200, ma.findFirstDistance(position(b, 200), null).getMeter());
		assertNull(ma.findFirstDistance(position(a, 300), Length.fromMeter(500)));
		// 150 m past A's end lands at 150 on B, while 150 m past 400 on B would overrun B's 500 m
		// end, so null.
		assertEquals(position(b, 150), ma.getForwardHeadPosition(position(a, 1000), Length.fromMeter(150)));
		assertNull(ma.getForwardHeadPosition(position(b, 400), Length.fromMeter(150)));
		// From 800 on A the rest is 200 on A plus 500 on B = 700 m.
		LinkPath rest = ma.getPartialPath(position(a, 800));
		assertEquals(position(a, 800), rest.getStartPosition());
		assertEquals(700, rest.getLength().getMeter(), 1e-9);

		// Discarding A leaves B alone, so 200 on B is now 200 m from the start.
		ma.discardPath(onA);
		assertEquals(onB, ma.getMAPath());
		assertEquals(200, ma.findFirstDistance(position(b, 200), null).getMeter());
	}

	@Test
	void trackHeldByTwoTrainsOnSeparateStretches() {
		CrossingExample example = CrossingExample.create(new InfrastructureService());
		Trip trip = example.eastbound("1", 8, 0);
		EventManager eventManager = new EventManager();
		// Two simulators share one event manager and trip section and differ only in train number.
		List<AbstractTrainSimulator> trains = Arrays.asList(
				TrainSimulator.getInstance(eventManager, trip.getTripSections().get(0), SimpleTrain.create("1", example.train), Collections.emptyList()),
				TrainSimulator.getInstance(eventManager, trip.getTripSections().get(0), SimpleTrain.create("2", example.train), Collections.emptyList()));
		TrackAllocation allocation = TrackAllocation.create((Track) a.getInfrastructureElement());
		// Train 1 holds 0..400 and train 2 holds 600..1000, leaving 400..600 free.
		allocation.occupy(trains.get(0), edge(a, 0, 400));
		allocation.occupy(trains.get(1), edge(a, 600, 1000));

		// 300..700 meets both stretches, giving train 1 then train 2; reverse 0..300 is 700..1000,
		// train 2 alone.
		assertEquals(trains, allocation.getOccupiers(edge(a, 300, 700)));
		assertEquals(trains.subList(1, 2), allocation.getOccupiers(edge(a.getReverse(), 0, 300)));
		assertTrue(allocation.getOccupiers(edge(a, 400, 600)).isEmpty());

		assertTrue(allocation.release(trains.get(0), edge(a, 0, 400)));
		assertTrue(allocation.release(trains.get(0), edge(a, 0, 400)));
		assertEquals(trains.subList(1, 2), allocation.getOccupiers(edge(a, 0, 1000)));
		// Train 2 still holds 600..1000, so the element is not free until it releases too.
		assertFalse(allocation.isElementFree());
		allocation.release(trains.get(1), edge(a, 600, 1000));
		assertTrue(allocation.isElementFree());
	}
}
