package com.evrevel.client;

import android.content.Intent;

import androidx.activity.ComponentActivity;

/**
 * Base of com.evrevel.Activity. ComponentActivity gives the result launchers that Share, Google and
 * Apple register; results of activities started the old way are handed on to Facebook's login.
 */
public class Activity extends ComponentActivity
{
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		com.evrevel.ext.Facebook.onActivityResult(requestCode, resultCode, data);
	}
}
