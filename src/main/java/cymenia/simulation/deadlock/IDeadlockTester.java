/*
 * Declares a single check that returns a deadlock test result.
 */
package cymenia.simulation.deadlock;

public interface IDeadlockTester {
	DeadlockTestResult testDeadlock();
}
