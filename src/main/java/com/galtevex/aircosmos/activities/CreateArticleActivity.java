/*
 * Hosts one fragment driven by a CreateArticleController, built with the host activity and given
 * the fragment. The fragment passes activity results and its own resumes on to the controller. A
 * static ENTERING flag chooses in onResume whether to play the forward slide, and finish() plays
 * the reverse slide after clearing WidgetActivity's flag.
 */
package com.galtevex.aircosmos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.controllers.CreateArticleController;

public class CreateArticleActivity extends FragmentActivity 
{
	
	public static boolean ENTERING;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_article);
		ENTERING = true;
		// Added only on first creation; a recreated activity gets its saved fragment back.
		if (savedInstanceState == null) 
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (ENTERING)
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		else
			ENTERING = true;
	}
	
	@Override 
	public void finish () 
	{ 
		WidgetActivity.ENTERING = false;
		super.finish();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}


	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment 
	{

		private CreateArticleController _controller;
		
		public PlaceholderFragment() 
		{}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View rootView = inflater.inflate(R.layout.fragment_create_article, container, false);
			return rootView;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) 
		{
			super.onActivityCreated(savedInstanceState);
			_controller = new CreateArticleController(getActivity());
			// setFragment hands the controller this fragment alongside the activity.
			_controller.setFragment(this);
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) 
		{
			// Each result is passed on unchanged to the controller's onResult.
			_controller.onResult(requestCode, resultCode, data);
		}
		
		@Override
		public void onResume() 
		{
			super.onResume();
			// Passed on only once onActivityCreated has built the controller.
			if(_controller!=null)
				_controller.onResume();
		}
		
	}

}
