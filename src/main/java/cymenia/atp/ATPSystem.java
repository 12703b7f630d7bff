package cymenia.atp;

/**
 * Train protection systems a train definition may support.
 */
public enum ATPSystem {
	/**
	 * A train definition holds a set of these, as EnumSet.of(ETCS2).
	 */
	ETCS2, ETCS3
}
