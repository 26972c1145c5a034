/*
 * Abstract fragment that hands view creation to subclasses and forwards each local broadcast sent
 * with PrepareResourcesHelper's action to onBroadcastReceived. The receiver is registered in
 * onActivityCreated and unregistered in onDestroyView, so only messages sent while the view exists
 * reach the subclass.
 */
package com.lanmenix.RSEngine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class PrepareResourcesFragmentBase extends Fragment {
	private static String TAG = PrepareResourcesFragmentBase.class.getSimpleName();

	public static String FRAGMENT_TAG = PrepareResourcesFragmentBase.class.getName() + "-TAG";
	
	/**
	 * The same instance must be passed to register and unregister, which is why it is kept in a
	 * field.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onBroadcastReceived(context, intent);
		}
	};
	
	abstract public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup 
			container, Bundle savedInstanceState) {	    

		return createContentView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {	
			
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter(PrepareResourcesHelper.BROADCAST_INTENT_FILTER));
		
		super.onActivityCreated(savedInstanceState);
	}
		
	@Override
	public void onDestroyView() {
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		
		super.onDestroyView();
	}	
	
	protected abstract void onBroadcastReceived(Context context, Intent intent);
}
