package cymenia.simulation.runingdynamics.sections;

import java.util.ArrayList;
import java.util.List;

import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.runingdynamics.ForceCalculator;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Velocity;

/**
 * A stretch run without a stop, between two dwelled stops or the ends of a path.
 */
public class MovingSection {
	/** The longest step of the computed velocity profile. */
	private static final double STEP_METER = 10.0;
	/** ForceCalculator divides by the velocity, so forces are taken at 1 km/h at least. */
	private static final Velocity LOWEST_FORCE_VELOCITY = Velocity.fromKilometerPerHour(1.0);
	private final List<LinkEdge> edges;
	private final TrainDefinition trainDef;

	private MovingSection(List<LinkEdge> edges, TrainDefinition trainDef) {
		this.edges = edges;
		this.trainDef = trainDef;
	}

	public static MovingSection create(List<LinkEdge> edges, TrainDefinition trainDef) {
		return new MovingSection(edges, trainDef);
	}

	public List<LinkEdge> getEdges() {
		return edges;
	}

	/**
	 * Full traction up to each speed limit, braking to meet each lower limit ahead and vEnd at
	 * the end.
	 */
	public List<CharacteristicSection> buildCharacteristicsSectionsWithMinRunningTime(Velocity vStart, Velocity vEnd) {
		return build(vStart, vEnd, Double.MAX_VALUE);
	}

	/**
	 * As at minimum running time, with the cruising speed capped so that the section takes about
	 * its minimum time plus the extra time.
	 */
	public List<CharacteristicSection> buildCharacteristicsSectionsWithReserve(Velocity vStart, Velocity vEnd, Duration extra) {
		// Example: a 120000 ms minimum with 30000 ms extra gives a target of 150000 ms.
		double targetMS = getDuration(build(vStart, vEnd, Double.MAX_VALUE)) + extra.getTotalMilliSecond();
		double low = 0.0;
		double high = trainDef.getMaxVelocity().getMeterPerSecond();
		// Bisection on the cap. A lower cap runs longer, so a run over the target raises low; 30
		// halvings leave a range of max velocity divided by 2^30.
		for (int i = 0; i < 30; i++) {
			double cap = 0.5 * (low + high);
			if (getDuration(build(vStart, vEnd, cap)) > targetMS) {
				low = cap;
			} else {
				high = cap;
			}
		}
		// high only ever moves to a cap that met the target, or stays at max velocity if none did.
		return build(vStart, vEnd, high);
	}

	private static double getDuration(List<CharacteristicSection> sections) {
		double milliSecond = 0;
		for (CharacteristicSection cs : sections) {
			for (BehaviorSection bs : cs.getBehaviorSections()) {
				milliSecond += DiscretePoint.getTotalDuration(bs.getPoints()).getTotalMilliSecond();
			}
		}
		return milliSecond;
	}

	/**
	 * A forward pass accelerates (or brakes down to the cap), a backward pass brakes for every
	 * lower limit ahead; velocities in m/s at the step boundaries.
	 */
	private List<CharacteristicSection> build(Velocity vStart, Velocity vEnd, double cap) {
		List<Double> steps = new ArrayList<>();
		List<Double> limits = new ArrayList<>();
		List<Integer> limitIndices = new ArrayList<>();
		int limitIndex = -1;
		double lastLimit = -1;
		for (LinkEdge edge : edges) {
			double meter = edge.getLength().getMeter();
			// Zero-length edges add no steps and cannot open a new limit section.
			if (meter <= 0) {
				continue;
			}
			double limit = Math.min(edge.getLink().getGeometry().getMaxVelocity().getMeterPerSecond(),
					trainDef.getMaxVelocity().getMeterPerSecond());
			if (limit != lastLimit) {
				limitIndex++;
				lastLimit = limit;
			}
			// Equal steps of at most 10 m: a 25 m edge gives 3 steps of 8.33 m.
			int count = (int) Math.ceil(meter / STEP_METER);
			for (int i = 0; i < count; i++) {
				steps.add(meter / count);
				limits.add(limit);
				limitIndices.add(limitIndex);
			}
		}
		int n = steps.size();
		List<CharacteristicSection> sections = new ArrayList<>();
		if (n == 0) {
			return sections;
		}
		double deceleration = trainDef.getDeceleration();
		double[] v = new double[n + 1];
		v[0] = Math.min(vStart.getMeterPerSecond(), limits.get(0));
		for (int k = 0; k < n; k++) {
			// A boundary velocity must respect the lower of the limits on its two sides.
			double pointLimit = (k + 1 < n) ? Math.min(limits.get(k), limits.get(k + 1)) : limits.get(k);
			double d = steps.get(k);
			double next;
			if (v[k] > cap) {
				next = Math.max(cap, Math.sqrt(Math.max(v[k] * v[k] - 2 * deceleration * d, 0)));
			} else {
				// v^2 = v0^2 + 2ad: starting at 10 m/s with 0.5 m/s^2 over 10 m gives sqrt(110),
				// about 10.49 m/s.
				next = Math.min(cap, Math.sqrt(v[k] * v[k] + 2 * getAcceleration(v[k]) * d));
			}
			v[k + 1] = Math.min(next, pointLimit);
		}
		v[n] = Math.min(v[n], vEnd.getMeterPerSecond());
		for (int k = n - 1; k >= 0; k--) {
			// The backward pass lowers each velocity until braking over the step can reach the
			// next one, so lower limits ahead and vEnd are met.
			v[k] = Math.min(v[k], Math.sqrt(v[k + 1] * v[k + 1] + 2 * deceleration * steps.get(k)));
		}
		CharacteristicSection cs = null;
		BehaviorSection bs = null;
		int lastPhase = 2;
		for (int k = 0; k < n; k++) {
			// cs is null only at k = 0, so index k - 1 is never -1.
			if (cs == null || !limitIndices.get(k).equals(limitIndices.get(k - 1))) {
				cs = new CharacteristicSection();
				sections.add(cs);
				bs = null;
			}
			double dv = v[k + 1] - v[k];
			// Phases: 0 means cruising, 1 accelerating and -1 braking, with a tolerance of 1e-9
			// m/s.
			int phase = (Math.abs(dv) < 1e-9) ? 0 : (dv > 0 ? 1 : -1);
			if (bs == null || phase != lastPhase) {
				bs = new BehaviorSection();
				cs.getBehaviorSections().add(bs);
				lastPhase = phase;
			}
			// The 1 mm/s floor stops a step that starts and ends at rest from dividing by zero.
			// Example: 10 m at a mean of 20 m/s takes 500 ms.
			double meanVelocity = Math.max(0.5 * (v[k] + v[k + 1]), 1e-3);
			bs.getPoints().add(new DiscretePoint(Length.fromMeter(steps.get(k)), Velocity.fromMeterPerSecond(v[k + 1]),
					Duration.fromTotalMilliSecond(1000.0 * steps.get(k) / meanVelocity)));
		}
		return sections;
	}

	/**
	 * (tractive force - resistance) / mass, not below zero.
	 */
	private double getAcceleration(double meterPerSecond) {
		Velocity velocity = Velocity.fromMeterPerSecond(Math.max(meterPerSecond, LOWEST_FORCE_VELOCITY.getMeterPerSecond()));
		double newton = ForceCalculator.calculateTractiveForce(trainDef, velocity).getNewton()
				- ForceCalculator.calculateResistance(trainDef, velocity).getNewton();
		// When resistance exceeds traction, the acceleration is zero, so the forward pass holds
		// speed instead of slowing.
		return Math.max(newton, 0) / trainDef.getMassInKilogram();
	}
}
