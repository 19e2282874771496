/*
 * Every call returns a new MergeDatabaseImpl.
 */
package info.dravedor.got.merge;

public abstract class MergeDatabaseFactory {
	
	public static MergeDatabase createMergeDatabase() {
		return new MergeDatabaseImpl();
	}
}
