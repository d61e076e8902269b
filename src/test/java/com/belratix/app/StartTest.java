package com.belratix.app;

import static org.junit.Assert.assertTrue;

import com.belratix.dolphin.AppBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void logsInAndShowsTheFarm() throws Exception {
		Host.start();
		System.out.println("TOP " + Host.top() + " overlays " + Host.overlays() + " texts " + Host.texts());
		assertTrue(AppBase.hasLoaded);
	}
}
