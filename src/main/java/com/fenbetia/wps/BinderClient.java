package com.fenbetia.wps;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

abstract class BinderClient<T extends IInterface> implements IInterface, IBinder.DeathRecipient {
	protected final T service;
	private  final IBinder binder;
	private        boolean linked;
	
	protected BinderClient(T service) {
		this.service = service;
		binder = service.asBinder();
	}
	
	public IBinder asBinder() {
		return binder;
	}
	
	public void binderDied() {
		
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		try {
			// Equality is by binder identity, so two clients wrapping the same remote object are
			// equal. A non-IInterface argument yields false rather than throwing.
			result = o!=null && binder==((IInterface)o).asBinder();
		}
		catch (ClassCastException e) {}
		return result;
	}
	
	@Override
	public int hashCode() {
		// Uses the binder's hash so that it agrees with equals.
		return binder.hashCode();
	}
	
	/** Latches this object as death recipient of the binder; does nothing if already linked.
	  */
	public final void linkToDeath() throws RemoteException {
		// The flag stops the recipient being registered twice and stops unlinkToDeath unlinking
		// one that was never linked.
		if (!linked) {
			binder.linkToDeath(this, 0);
			linked = true;
		}
	}
	
	/** Clears the latched death recipient; undoes the effect of <tt>linkToDeath()</tt>. */
	public final void unlinkToDeath() {
		if (linked) {
			binder.unlinkToDeath(this, 0);
			linked = false;
		}
	}
}
