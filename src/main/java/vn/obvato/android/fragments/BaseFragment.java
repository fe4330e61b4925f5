/*
 * Abstract fragment base that tracks whether it is attached to an activity and uses that flag to
 * return the application's shared request queue, which requires the Application to implement
 * IRequestQueue. It keeps the hosting activity as mContext once the view is created, and
 * subclasses must implement onDoubleTap.
 */
package vn.obvato.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.api.TaskQueue;

import vn.obvato.android.net.IHotdealApi;
import vn.obvato.android.net.IRequestQueue;

public abstract class BaseFragment extends Fragment {
	
	protected Boolean mReady;
	static IHotdealApi hotdealApi;
	
	Context mContext;
	
	public abstract void onDoubleTap();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	public TaskQueue getRequestQueue() {
		// the application's queue is only reachable while attached to an activity
		return mReady ? ((IRequestQueue)getActivity().getApplication()).getRequestQueue() : null;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mReady = true;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mReady = false;
	}
}
