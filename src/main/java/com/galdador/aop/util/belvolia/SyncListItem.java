/*
 * Base type for named entries whose subclasses supply subscribe, unsubscribe, partial-to-all and
 * state queries, while ordering and display both come from the name alone.
 */
package com.galdador.aop.util.belvolia;

public abstract class SyncListItem implements Comparable<SyncListItem>
{
	public static enum State
	{
		SUBSCRIBED, PARTIALLY_SUBSCRIBED, UNSUBSCIRBED 
	};

	public abstract void subscribe();
	public abstract void unsubscribe();
	public abstract void partialToAll();
	public abstract State getSubscriptionState();

	protected String name;

	public SyncListItem()
	{
	}

	public String getName()
	{
		return name;
	}
	public void setName(String newname)
	{
		name = newname;
	}

	public String toString()
	{
		return name;
	}
	/**
	 * Same instance gives 0 at once; otherwise String ordering by UTF-16 code unit, so "B" sorts
	 * before "a", and both names must be non-null.
	 */
	public int compareTo(SyncListItem aThat)
	{
		final int EQUAL = 0;

		if ( this == aThat )
			return EQUAL;

		return this.name.compareTo(aThat.name);
	}
}
